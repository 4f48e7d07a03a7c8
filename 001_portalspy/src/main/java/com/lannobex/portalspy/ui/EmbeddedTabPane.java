package com.lannobex.portalspy.ui;

import de.javasoft.swing.JYTabbedPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.BorderFactory;

/**
 * Flat tab pane for use inside a SimpleInternalFrame.
 */
public class EmbeddedTabPane extends JYTabbedPane {

    /** Background of tab panes embedded in frames */
    public static final Color DEFAULT_BG_COLOR = new Color(236, 236, 236);

    /* A view of the tab contents only (the pane's own children may also hold UI parts) */
    private final Container contentPanel = new Container() {
        @Override
        public int getComponentCount() {
            return getTabCount();
        }

        @Override
        public Component getComponent(int n) {
            return EmbeddedTabPane.this.getComponentAt(n);
        }

        @Override
        public Component[] getComponents() {
            Component[] comps = new Component[getTabCount()];
            for (int i = 0; i < comps.length; i++) {
                comps[i] = EmbeddedTabPane.this.getComponentAt(i);
            }
            return comps;
        }
    };

    public EmbeddedTabPane() {
        setOpaque(true);
        setBackground(DEFAULT_BG_COLOR);
        setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * Returns a container whose components are the contents of the tabs.
     */
    public Container getContentPanel() {
        return contentPanel;
    }
}
