package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.static015.FileInfo;

import java.awt.Component;

import javax.swing.JTree;

/**
 * Renders the nodes of the ConfigTree, with the path of configuration files as tooltip.
 */
@SuppressWarnings("serial")
public class ConfigTreeRenderer extends TreeTypeRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        FileInfo fi = (FileInfo) ((TreeType) value).getProperty("fileInfo");
        setToolTipText(fi != null ? fi.getPath() : null);

        return this;
    }
}
