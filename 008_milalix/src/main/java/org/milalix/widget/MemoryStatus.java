package org.milalix.widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JProgressBar;
import javax.swing.Timer;

public class MemoryStatus extends JProgressBar implements ActionListener {
    private Timer timer;
    private int interval;

    public MemoryStatus() {
        this.interval = 2000;
        setStringPainted(true);
        setString("");
    }

    public void actionPerformed(ActionEvent evt) {
        Runtime runtime = Runtime.getRuntime();
        // Each value is truncated to whole MB separately. With 256 MB total and 100 MB free, the
        // bar shows "156M of 256M".
        int freeMemory = (int) (runtime.freeMemory() / 1024 / 1024);
        int totalMemory = (int) (runtime.totalMemory() / 1024 / 1024);
        int usedMemory = totalMemory - freeMemory;
        setMaximum(totalMemory);
        setValue(usedMemory);
        setString(usedMemory + "M of " + totalMemory + "M");
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Takes effect only at the next addNotify, because the timer is created there.
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void addNotify() {
        // The component is added to a parent.
        super.addNotify();
        // The timer runs only while the component has a parent. The first update comes after one
        // interval, so the bar is blank until then.
        timer = new Timer(interval, this);
        timer.start();
    }

    public void removeNotify() {
        // The component is being removed from its parent.
        timer.stop();
        super.removeNotify();
        // No need to set it to null; a new timer is created on the next addNotify.
    }
}
