/*
 * Shows an undecorated, always-on-top startup window with a logo, a thin orange progress bar and a
 * version line, and closes it when progress reaches the end. startSplash and endSplash can be
 * called from any thread and move themselves onto the event dispatch thread. progressTo must be
 * called off that thread, because it sleeps between steps. After endSplash hides and disposes the
 * window, the optional Listener is told the splash is complete.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.framework.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Splash extends JWindow {
    private static final Log LOG = LogFactory.getLog(Splash.class);

    public interface Listener {
        void splashComplete();
    }

    /**
     * Range is 0 to 100, and progressTo treats 100 as the end that closes the window.
     */
    private JProgressBar bar = new JProgressBar(0, 100);
    private Listener listener;

    public Splash() {
        this(null);
    }

    public Splash(Listener listener) {
        // May be null, in which case endSplash only closes the window.
        this.listener = listener;
        bar.setUI(new SplashProgbarUI());
        bar.setAlignmentX(0.5f);
        bar.setBorder(new EmptyBorder(20, 55, 0, 55));
        bar.setOpaque(false);
        bar.setForeground(Constants.INTERNATIONAL_ORANGE);
        getContentPane().setBackground(Color.white);

        SiteRisePanel logo = new SiteRisePanel();
        logo.setOpaque(false);
        
        ((JComponent) getContentPane()).setBorder(new EmptyBorder(30, 20, 10, 20));
        getContentPane().add(logo, BorderLayout.CENTER);
        
        JLabel copyright = new JLabel();
        copyright.setFont(new Font("Dialog", Font.PLAIN, 10));
        copyright.setBorder(new EmptyBorder(20, 10, 20, 10));
        copyright.setHorizontalAlignment(JLabel.CENTER);
        copyright.setAlignmentX(0.5f);
        String copyrightText = "<html>Version " + Constants.getVersionInfo() + ". Copyright &copy; 2007-2017 Acme Widgets. All rights reserved.";
        copyright.setText(copyrightText);

        JPanel bottom = new JPanel(new GridLayout(2, 1));
        // This BoxLayout replaces the grid layout passed to the constructor. It stacks the bar and
        // the label vertically, centered by their 0.5 X alignment.
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
        bottom.setOpaque(false);
        bottom.add(bar);
        bottom.add(copyright);
        getContentPane().add(new JLabel(" "), BorderLayout.NORTH);
        getContentPane().add(bottom, BorderLayout.SOUTH);

        // Sizes the window to its contents, then centers it on the screen by passing a null
        // relative component.
        pack();
        setLocationRelativeTo(null);
    }

    public void startSplash() {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Re-posts itself to the event dispatch thread and returns; the real work runs there
            // later.
            SwingUtilities.invokeLater(this::startSplash);
            return;
        }

        setVisible(true);
        toFront();
        requestFocus();
        setAlwaysOnTop(true);
    }

    public void endSplash() {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                // Blocks until the window is closed on the event dispatch thread. If that hand-off
                // throws, the error is logged and the close runs on the calling thread instead.
                SwingUtilities.invokeAndWait(this::endSplash);
                return;

            } catch (Exception e) {
                LOG.error(e);
            }
        }

        setVisible(false);
        dispose();
        if (listener != null) {
            listener.splashComplete();
        }
    }

    //Asynchronous -- call from background thread
    public void progressTo(int value) {

        if (SwingUtilities.isEventDispatchThread()) {
            LOG.error("EDT Violation!");
            return;
        }

        // The bar only moves forward and never past 100, so a value at or below the current one,
        // or above 100, does nothing. Each step sleeps 10ms and waits for the event dispatch
        // thread to set it, so going from 40 to 60 takes 20 steps, about 200ms.
        if (value > bar.getValue() && value <= 100) {
            for (int i = bar.getValue() + 1; i <= value; i++) {
                final int val = i;
                try {
                    Thread.sleep(10);
                    SwingUtilities.invokeAndWait(() -> bar.setValue(val));

                } catch (Exception e) {
                    LOG.error(e);
                }
            }

            if (value == 100) {
                LOG.debug("100 reached. Ending splash.");
                try {
                    // Leaves the full bar visible for 800ms before the window closes.
                    Thread.sleep(800);
                } catch (Exception e) {
                    LOG.error(e);
                }
                endSplash();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Splash s = new Splash();
        s.startSplash();
        Thread.sleep(3000);
        // Stops at 99, so the splash does not close itself and the endSplash call below closes it.
        s.progressTo(99);
        Thread.sleep(3000);
        s.endSplash();
    }
}
