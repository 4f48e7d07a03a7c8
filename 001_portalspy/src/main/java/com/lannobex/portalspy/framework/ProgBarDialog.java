/*
 * Shows a modeless dialog with a white bold italic message above a progress bar on a tiled panel;
 * callers fetch the bar through getBar to drive it, and because closing from the window frame is
 * disabled, code must hide or dispose the dialog.
 */
package com.lannobex.portalspy.framework;

import com.lannobex.portalspy.ui.TiledPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

class ProgBarDialog extends JDialog {

	private JProgressBar bar;

	ProgBarDialog(String msg, Window parent) {
		// With no parent window the default screen's configuration is used, since calling
		// getGraphicsConfiguration on a null parent would throw.
		super(parent, "", ModalityType.MODELESS,
				parent == null ?
						GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().
								getDefaultConfiguration() : 
								parent.getGraphicsConfiguration());
		bar = new JProgressBar();
		JPanel	pan = new TiledPanel();
		JLabel	lab = new JLabel("<html><i><b>"+msg+"</b></i>");
		lab.setForeground(Color.white);
		lab.setHorizontalAlignment(JLabel.CENTER);
		pan.add(lab, BorderLayout.NORTH);
		pan.add(bar, BorderLayout.CENTER);
		add(pan);
		bar.setBorder(new EmptyBorder(25, 50, 25, 50));
		pan.setBorder(new EmptyBorder(20, 20, 20, 20));
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setPreferredSize(new Dimension(400, 150));
		pack();
		this.setLocationRelativeTo(parent);
	}

	JProgressBar getBar() {
		return bar;
	}

}
