package org.milalix.framework;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.milalix.widget.FadeLabel;

/**
 * Fades the text of a FadeLabel out, after a delay, by lowering the alpha of
 * its foreground.
 */
public class MessageFadeTimer implements ActionListener {

    private static final int STEP = 15;

    private final FadeLabel label;
    private final Timer timer;
    private int alpha = 255;

    public MessageFadeTimer(FadeLabel label, int delay) {
        this.label = label;
        timer = new Timer(50, this);
        timer.setInitialDelay(delay);
    }

    public void start() {
        timer.start();
    }

    public void cancel() {
        timer.stop();
    }

    public void actionPerformed(ActionEvent e) {
        alpha = Math.max(0, alpha - STEP);
        if (alpha == 0) {
            timer.stop();
        }
        Color c = label.getInitialForeground();
        label.setForeground(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha * c.getAlpha() / 255));
    }
}
