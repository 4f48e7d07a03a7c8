package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.milalix.Navigation;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * Tab standing in the gutter for a minimized pane; clicking it restores the pane.
 */
public class DockingTab extends JButton {

    private Constants.Pane pane;

    public DockingTab(String title) {
        super(title);
        setToolTipText("Restore " + title);
        setFocusable(false);
        setMargin(new Insets(1, 6, 1, 6));
        setFont(getFont().deriveFont(getFont().getSize2D() - 1f));
        addActionListener(e -> {
            if (pane != null) {
                Navigation.restore(pane);
            }
        });
    }

    public Constants.Pane getPane() {
        return pane;
    }

    public void setPane(Constants.Pane pane) {
        this.pane = pane;
    }
}
