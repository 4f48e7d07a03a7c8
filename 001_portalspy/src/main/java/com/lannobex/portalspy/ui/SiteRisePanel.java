package com.lannobex.portalspy.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Paints the Siterise logo (rising bars and the name) for the splash window.
 */
public class SiteRisePanel extends JPanel {

    private static final Color ORANGE = new Color(255, 79, 0);
    private static final Color TEXT = new Color(64, 64, 64);
    private static final int BARS = 4;

    public SiteRisePanel() {
        setPreferredSize(new Dimension(360, 110));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int h = getHeight();
            int unit = Math.max(4, h / 10);
            int base = h - unit;

            Font font = new Font("SansSerif", Font.BOLD, unit * 5);
            FontMetrics fm = g2.getFontMetrics(font);
            int barsWidth = BARS * unit * 2;
            int x = Math.max(0, (getWidth() - barsWidth - unit - fm.stringWidth("siterise")) / 2);

            // bars rising from left to right
            for (int i = 0; i < BARS; i++) {
                int barHeight = unit * (2 + i * 2);
                g2.setColor(i == BARS - 1 ? ORANGE : TEXT);
                g2.fillRoundRect(x + i * unit * 2, base - barHeight, unit + unit / 2, barHeight, unit / 2, unit / 2);
            }

            g2.setFont(font);
            g2.setColor(TEXT);
            int tx = x + barsWidth + unit;
            g2.drawString("site", tx, base);
            g2.setColor(ORANGE);
            g2.drawString("rise", tx + fm.stringWidth("site"), base);
        } finally {
            g2.dispose();
        }
    }
}
