package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.adapter.shared.static015.ConfigCategoryInfo;
import com.lannobex.portalspy.adapter.shared.static015.ConfigInfo;
import com.lannobex.portalspy.tree.TreeTypes;

import javax.swing.Icon;

/**
 * Renders the tree column of a ConfigInfoDiffTree: configuration categories and properties.
 */
@SuppressWarnings("serial")
public class ConfigInfoTreeCellRenderer extends DiffTreeRenderer {

    @Override
    protected String getLabel(Object userObject) {
        if (userObject instanceof ConfigInfo) {
            return ((ConfigInfo) userObject).getPropertyName();
        }
        if (userObject instanceof ConfigCategoryInfo) {
            return ((ConfigCategoryInfo) userObject).getCategoryName();
        }
        return super.getLabel(userObject);
    }

    @Override
    protected Icon getIcon(Object userObject, boolean expanded, boolean leaf) {
        if (userObject instanceof ConfigInfo) {
            return TreeTypes.getInstance().getSmallIcon("props");
        }
        return super.getIcon(userObject, expanded, leaf);
    }
}
