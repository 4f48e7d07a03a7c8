/*
 * Diff tree table for configuration data: it fixes the mode to CONFIGURE and installs ConfigInfo
 * renderers for the tree column and for columns 1 and 2, and DiffTree does the rest.
 */
package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.framework.Constants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.treetable.TreeTableModel;

public class ConfigInfoDiffTree extends DiffTree {
    private static final Log LOG = LogFactory.getLog(ConfigInfoDiffTree.class);

    public ConfigInfoDiffTree(TreeTableModel model) {
        super(model, Constants.Mode.CONFIGURE);
        setTreeCellRenderer(new ConfigInfoTreeCellRenderer());
        getColumn(1).setCellRenderer(new ConfigInfoCellRenderer());
        getColumn(2).setCellRenderer(new ConfigInfoCellRenderer());
    }
}
