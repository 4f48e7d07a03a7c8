package com.lannobex.portalspy.ui;

import java.awt.Color;

import javax.swing.text.DefaultHighlighter;

/**
 * Highlight painter whose color can be changed after the highlight was added,
 * e.g. to mark the current search hit.
 */
public class ChangeableColorHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {

    private Color color;

    public ChangeableColorHighlightPainter(Color color) {
        super(color);
        this.color = color;
    }

    @Override
    public Color getColor() {
        return color;
    }

    /**
     * Sets the color used from the next repaint of the highlight.
     */
    public void setColor(Color color) {
        this.color = color;
    }
}
