package com.lannobex.portalspy.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Panel with the dark tiled background of the application's banners and dialogs
 * (put white labels on it). Default layout is BorderLayout.
 */
public class TiledPanel extends JPanel {

    private static final Color TILE_DARK = new Color(62, 62, 62);
    private static final Color TILE_LIGHT = new Color(75, 75, 75);
    private static final TexturePaint TILE = createTile();

    public TiledPanel() {
        this(new BorderLayout());
    }

    public TiledPanel(LayoutManager layout) {
        super(layout);
        setOpaque(true);
        setBackground(TILE_LIGHT);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setPaint(TILE);
            g2.fillRect(0, 0, getWidth(), getHeight());
        } finally {
            g2.dispose();
        }
    }

    /* A small diagonally-hatched tile */
    private static TexturePaint createTile() {
        int size = 4;
        BufferedImage tile = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                tile.setRGB(x, y, ((x + y) % size == 0 ? TILE_DARK : TILE_LIGHT).getRGB());
            }
        }
        return new TexturePaint(tile, new Rectangle(0, 0, size, size));
    }
}
