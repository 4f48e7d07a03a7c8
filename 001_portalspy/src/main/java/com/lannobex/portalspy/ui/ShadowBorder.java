package com.lannobex.portalspy.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * A thin line border with a drop shadow on its right and bottom sides.
 */
public class ShadowBorder extends AbstractBorder {

    private static final int SHADOW = 2;

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(1, 1, 1 + SHADOW, 1 + SHADOW);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(1, 1, 1 + SHADOW, 1 + SHADOW);
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Color line = UIManager.getColor("controlShadow");
        g.setColor(line != null ? line : Color.gray);
        g.drawRect(x, y, w - SHADOW - 1, h - SHADOW - 1);
        for (int i = 0; i < SHADOW; i++) {
            g.setColor(new Color(0, 0, 0, 60 - i * 25));
            // right and bottom shadow, offset by one pixel from the corners
            g.drawLine(x + w - SHADOW + i, y + SHADOW, x + w - SHADOW + i, y + h - SHADOW + i);
            g.drawLine(x + SHADOW, y + h - SHADOW + i, x + w - SHADOW + i - 1, y + h - SHADOW + i);
        }
    }
}
