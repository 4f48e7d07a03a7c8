package com.lannobex.portalspy.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A horizontal separator line headed by a title.
 */
public class TitledSeparator extends JPanel {

    private final JLabel label = new JLabel();

    public TitledSeparator() {
        super(new GridBagLayout());
        setOpaque(false);
        label.setFont(label.getFont().deriveFont(java.awt.Font.BOLD));
        add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
        add(new JSeparator(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Sets the title shown before the line.
     */
    public void setText(String text) {
        label.setText(text);
    }
}
