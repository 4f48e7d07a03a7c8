package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.diff.DiffTreeTableModel.ResultType;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.tree.TreeTypes;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the tree column of a DiffTree: the node's name and icon, colored by
 * the result of the comparison.
 */
@SuppressWarnings("serial")
public class DiffTreeRenderer extends DefaultTreeCellRenderer {

    private static final Color LEFT_COLOR = new Color(0, 84, 166);
    private static final Color RIGHT_COLOR = new Color(0, 122, 0);
    private static final Color DIFF_COLOR = new Color(204, 51, 0);
    private static final Color UNKNOWN_COLOR = Color.gray;

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        Object userObject = value;
        ResultType result = null;
        if (value instanceof DiffTreeTableNode) {
            DiffTreeTableNode node = (DiffTreeTableNode) value;
            userObject = node.getUserObject();
            result = node.getDiffResult();
        }

        setText(getLabel(userObject));
        Icon icon = getIcon(userObject, expanded, leaf);
        if (icon != null) {
            setIcon(icon);
        }
        if (!sel && result != null) {
            Color color = getResultColor(result);
            if (color != null) {
                setForeground(color);
            }
        }
        setToolTipText(getResultText(result));

        return this;
    }

    /**
     * Returns the text shown for a node's user object.
     */
    protected String getLabel(Object userObject) {
        if (userObject instanceof TreeType) {
            return ((TreeType) userObject).getLabel();
        }
        return (userObject != null) ? userObject.toString() : "";
    }

    /**
     * Returns the icon shown for a node's user object, or null for the default icon.
     */
    protected Icon getIcon(Object userObject, boolean expanded, boolean leaf) {
        if (userObject instanceof TreeType) {
            TreeType tt = (TreeType) userObject;
            if (!expanded && tt.getClosedIcon() != null) {
                return tt.getClosedIcon();
            }
            return tt.getSmallIcon();
        }
        return leaf ? null : TreeTypes.getInstance().getSmallIcon("folder");
    }

    private static Color getResultColor(ResultType result) {
        switch (result) {
            case LEFT:
            case LEFTFILE:
            case LEFTTEXT:
                return LEFT_COLOR;
            case RIGHT:
            case RIGHTFILE:
            case RIGHTTEXT:
                return RIGHT_COLOR;
            case DIFFFILE:
            case DIFFTEXT:
            case DIFFPROPS:
                return DIFF_COLOR;
            case UNKNOWN:
                return UNKNOWN_COLOR;
            default:
                return null;
        }
    }

    private static String getResultText(ResultType result) {
        if (result == null) {
            return null;
        }
        switch (result) {
            case LEFT:
            case LEFTFILE:
            case LEFTTEXT:
                return "Only on the left";
            case RIGHT:
            case RIGHTFILE:
            case RIGHTTEXT:
                return "Only on the right";
            case DIFFFILE:
            case DIFFTEXT:
            case DIFFPROPS:
                return "Difference detected";
            case UNKNOWN:
                return "Could not be compared";
            default:
                return null;
        }
    }
}
