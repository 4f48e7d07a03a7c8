package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree model that can hide nodes: those not matching a text filter, and
 * system assets.
 * <p>
 * With a filter, a node is shown if its label or the label of its type contains
 * the filter text (ignoring case), if one of its ancestors does (so a matching
 * folder shows its contents) or if one of its descendants does (so the path to
 * a match is shown).
 */
@SuppressWarnings("serial")
public class FilteredTreeModel extends DefaultTreeModel {

    private String filter;
    private String lowerFilter;
    private boolean hideSystem;

    public FilteredTreeModel(TreeNode root) {
        super(root);
    }

    /**
     * Returns whether a text filter is set.
     */
    public boolean isFiltered() {
        return filter != null;
    }

    /**
     * Returns the text filter, or null.
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Sets the text filter; null or an empty text clears it.
     */
    public void setFilter(String filter) {
        this.filter = (filter == null || filter.length() == 0) ? null : filter;
        this.lowerFilter = (this.filter == null) ? null : this.filter.toLowerCase();
    }

    /**
     * Sets whether system assets are hidden.
     */
    public void setHideSystem(boolean hideSystem) {
        this.hideSystem = hideSystem;
    }

    @Override
    public int getChildCount(Object parent) {
        if (!isActive()) {
            return super.getChildCount(parent);
        }
        return visibleChildren((TreeNode) parent).size();
    }

    @Override
    public Object getChild(Object parent, int index) {
        if (!isActive()) {
            return super.getChild(parent, index);
        }
        List<TreeNode> children = visibleChildren((TreeNode) parent);
        return (index >= 0 && index < children.size()) ? children.get(index) : null;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (!isActive()) {
            return super.getIndexOfChild(parent, child);
        }
        if (parent == null || child == null) {
            return -1;
        }
        return visibleChildren((TreeNode) parent).indexOf(child);
    }

    private boolean isActive() {
        return lowerFilter != null || hideSystem;
    }

    private List<TreeNode> visibleChildren(TreeNode parent) {
        boolean parentMatches = lowerFilter == null || matchesSelfOrAncestor(parent);
        List<TreeNode> retval = new ArrayList<TreeNode>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            TreeNode child = parent.getChildAt(i);
            if (hideSystem && isSystem(child)) {
                continue;
            }
            if (parentMatches || matches(child) || matchesBelow(child)) {
                retval.add(child);
            }
        }
        return retval;
    }

    private boolean matchesSelfOrAncestor(TreeNode node) {
        for (TreeNode n = node; n != null; n = n.getParent()) {
            if (matches(n)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesBelow(TreeNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            if (!(hideSystem && isSystem(child)) && (matches(child) || matchesBelow(child))) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(TreeNode node) {
        if (!(node instanceof TreeType) || node.getParent() == null) {
            // the (hidden) root never matches
            return false;
        }
        TreeType tt = (TreeType) node;
        if (contains(tt.getLabel())) {
            return true;
        }
        return tt.getTypeKey() != null && contains(TreeTypes.getInstance().getLabel(tt.getTypeKey()));
    }

    private boolean contains(String text) {
        return text != null && text.toLowerCase().contains(lowerFilter);
    }

    private static boolean isSystem(TreeNode node) {
        if (node instanceof TreeType) {
            Object ai = ((TreeType) node).getProperty("assetInfo");
            return ai instanceof AssetInfo && ((AssetInfo) ai).isSystem();
        }
        return false;
    }
}
