package com.lannobex.portalspy.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Greys out a frame and blocks its mouse and key input (with a wait cursor) until disposed,
 * e.g. while a modeless progress dialog runs.
 */
public class WaitIndicator {

    private final JFrame frame;
    private final Component oldGlassPane;
    private final JComponent glassPane = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(new Color(255, 255, 255, 96));
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    };

    public WaitIndicator(JFrame frame) {
        this.frame = frame;
        this.oldGlassPane = (frame != null) ? frame.getGlassPane() : null;
        if (frame != null) {
            glassPane.setOpaque(false);
            glassPane.addMouseListener(new MouseAdapter() { });
            glassPane.addMouseMotionListener(new MouseAdapter() { });
            glassPane.addKeyListener(new KeyAdapter() { });
            glassPane.setFocusTraversalKeysEnabled(false);
            glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            run(() -> {
                frame.setGlassPane(glassPane);
                glassPane.setVisible(true);
                glassPane.requestFocusInWindow();
            });
        }
    }

    /**
     * Removes the indicator and gives the frame back its previous glass pane.
     */
    public void dispose() {
        if (frame != null) {
            run(() -> {
                glassPane.setVisible(false);
                if (frame.getGlassPane() == glassPane) {
                    frame.setGlassPane(oldGlassPane);
                }
            });
        }
    }

    private static void run(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
