package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;

import java.awt.Component;

import javax.swing.JTree;

/**
 * Renders the nodes of the ManageTree, with a tooltip telling what the node stands for:
 * the path of a file, the type and UID of an asset.
 */
@SuppressWarnings("serial")
public class ManageTreeRenderer extends TreeTypeRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        TreeType tt = (TreeType) value;
        String tip = null;
        FileInfo fi = (FileInfo) tt.getProperty("fileInfo");
        AssetInfo ai = (AssetInfo) tt.getProperty("assetInfo");
        if (fi != null) {
            tip = fi.getPath();
        } else if (ai != null) {
            String type = TreeTypes.getInstance().getLabel(ai.getType());
            tip = ((type != null) ? type : ai.getType()) + (ai.getUID() != null ? " : " + ai.getUID() : "");
        }
        setToolTipText(tip);

        return this;
    }
}
