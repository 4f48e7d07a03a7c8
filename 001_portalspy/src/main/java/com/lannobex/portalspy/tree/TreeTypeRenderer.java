/*
 * Draws each tree row with its node's icon and label, swapping in a wait icon and "Loading..."
 * text while a node loads. It also recolours the text of the row under the mouse, using the hover
 * row reported by the owning BaseTree.
 */
package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.framework.Constants;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders items in the tree
 */
public class TreeTypeRenderer extends DefaultTreeCellRenderer {

	/** Selection color */
	protected Color defaultBackgroundSelectionColor = getBackgroundSelectionColor();
	/** Non-selection color */
	protected Color defaultBackgroundNonSelectionColor = getBackgroundNonSelectionColor();
	/** Text color for selected nodes */
	protected Color defaultTextSelectionColor = getTextSelectionColor();
	/** Text color for non-selected nodes */
	protected Color defaultTextNonSelectionColor = getTextNonSelectionColor();
	

	/**
	 * Renders the node's icon and label, highlighting the hovered row.
	 */
	public Component getTreeCellRendererComponent(
		JTree tree,
		Object value,
		boolean sel,
		boolean expanded,
		boolean leaf,
		int row,
		boolean hasFocus) {

		// The base call sets up the default look for the row (selection, colours, default icon and
		// text), which the steps below then override.
		super.getTreeCellRendererComponent(
			tree,
			value,
			sel,
			expanded,
			leaf,
			row,
			hasFocus);

		// Every value in the tree is taken to be a TreeType; any other node would fail this cast.
		TreeType iconType = (TreeType) value;

		// Set the icon for the node.
		ImageIcon icon = iconType.getSmallIcon();
        ImageIcon closedIcon = iconType.getClosedIcon();
		String label = iconType.getLabel();
        
        // A waiting node shows the shared wait icon and placeholder label in place of its own.
        if (iconType.isWaiting()) {
            setIcon(BaseTree.WAIT_ICON);
            label = "Loading...";
        }
        else {            
            // The closed icon is used only for collapsed nodes that have one; otherwise the small
            // icon is used.
            if (!expanded && closedIcon != null) {
                setIcon(closedIcon);
            }
            else {
                setIcon(icon);
            }    
        }

        int hoverRow = ((BaseTree)tree).getHoverRow();
        int selRow = tree.getLeadSelectionRow();
        // The hover row is compared with row + 1, so a hover value of 3 matches row 2; no
        // highlight is drawn when the hover value equals the lead selection row.
        boolean hover = (hoverRow == (row + 1)) && (selRow != hoverRow);
        // Both colours are set on every call, because this one component draws every row and a
        // highlighted row would otherwise leave its colour on the rows after it.
        setTextSelectionColor(hover ? Constants.INTERNATIONAL_ORANGE : defaultTextSelectionColor);
        setTextNonSelectionColor(hover ? Constants.INTERNATIONAL_ORANGE : defaultTextNonSelectionColor);
                
		// Set the text.

		setText(label);

		return this;
	}

}
