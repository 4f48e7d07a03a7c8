package com.lannobex.portalspy.browser;

import com.lannobex.portalspy.framework.Constants;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.ProgressBarUI;

/**
 * The thin page-load bar under the browser's location field: a flat strip in the bar's foreground colour
 * filled to the current value, nothing drawn while idle.
 */
public class BrowserProgbarUI extends ProgressBarUI {

	private static final int HEIGHT = 3;

	@Override
	public void paint(Graphics g, JComponent c) {
		JProgressBar bar = (JProgressBar) c;
		Insets in = bar.getInsets();
		int width = bar.getWidth() - in.left - in.right;
		int range = bar.getMaximum() - bar.getMinimum();
		if (range <= 0 || width <= 0) {
			return;
		}
		int filled = (int) ((long) width * (bar.getValue() - bar.getMinimum()) / range);
		if (filled > 0) {
			g.setColor(bar.getForeground() != null ? bar.getForeground() : Constants.INTERNATIONAL_ORANGE);
			g.fillRect(in.left, in.top, filled, bar.getHeight() - in.top - in.bottom);
		}
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		return new Dimension(100, HEIGHT);
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		return new Dimension(0, HEIGHT);
	}

	@Override
	public Dimension getMaximumSize(JComponent c) {
		return new Dimension(Integer.MAX_VALUE, HEIGHT);
	}
}
