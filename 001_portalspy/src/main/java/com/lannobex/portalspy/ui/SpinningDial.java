package com.lannobex.portalspy.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.Timer;

/**
 * Animated "busy" icon: a dial of spokes whose highlight turns around.
 * The components it was painted on are repainted while it keeps being painted.
 */
public class SpinningDial implements Icon {

    private static final int SPOKES = 12;
    private static final int FRAME_MILLIS = 80;

    private final int width;
    private final int height;
    private final Set<Component> painted = Collections.newSetFromMap(new WeakHashMap<Component, Boolean>());
    private final Timer timer;

    public SpinningDial(int width, int height) {
        this.width = width;
        this.height = height;
        timer = new Timer(FRAME_MILLIS, e -> repaintOwners());
        timer.setRepeats(true);
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.translate(x + width / 2.0, y + height / 2.0);
            double radius = Math.min(width, height) / 2.0;
            g2.setStroke(new BasicStroke((float) Math.max(1.0, radius / 4.0), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Color base = (c != null && c.getForeground() != null) ? c.getForeground() : Color.darkGray;
            int head = (int) ((System.currentTimeMillis() / FRAME_MILLIS) % SPOKES);
            for (int i = 0; i < SPOKES; i++) {
                // spokes fade out behind the head
                int age = (head - i + SPOKES) % SPOKES;
                int alpha = 255 - age * (200 / SPOKES);
                g2.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha));
                double angle = 2 * Math.PI * i / SPOKES;
                double sin = Math.sin(angle);
                double cos = Math.cos(angle);
                g2.drawLine((int) Math.round(cos * radius * 0.45), (int) Math.round(sin * radius * 0.45),
                        (int) Math.round(cos * radius * 0.85), (int) Math.round(sin * radius * 0.85));
            }
        } finally {
            g2.dispose();
        }
        Component owner = c;
        // renderers (trees, lists, tables) paint through a CellRendererPane: repaint its owner
        if (owner != null && owner.getParent() instanceof CellRendererPane) {
            owner = owner.getParent().getParent();
        }
        if (owner != null) {
            synchronized (painted) {
                painted.add(owner);
            }
            if (!timer.isRunning()) {
                timer.start();
            }
        }
    }

    /* Repaints the components painted since the last frame; stops when none was. */
    private void repaintOwners() {
        Component[] owners;
        synchronized (painted) {
            owners = painted.toArray(new Component[painted.size()]);
            painted.clear();
        }
        if (owners.length == 0) {
            timer.stop();
        }
        for (Component owner : owners) {
            if (owner.isShowing()) {
                owner.repaint();
            }
        }
    }
}
