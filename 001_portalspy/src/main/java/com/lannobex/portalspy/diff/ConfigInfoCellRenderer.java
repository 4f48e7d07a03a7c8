package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.adapter.shared.static015.ConfigInfo;
import com.lannobex.portalspy.diff.DiffTreeTableModel.ResultType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Renders a side column (1 = left, 2 = right) of a ConfigInfoDiffTree: the value
 * of the property on that side, marked when it differs or is missing.
 */
@SuppressWarnings("serial")
public class ConfigInfoCellRenderer extends DefaultTableCellRenderer {

    private static final Color DIFF_COLOR = new Color(204, 51, 0);

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        String text = "";
        String tip = null;
        boolean missing = false;
        ResultType result = null;

        DiffTreeTableNode node = getNode(table, row);
        if (node != null) {
            result = node.getDiffResult();
            int modelColumn = table.convertColumnIndexToModel(column);
            Object side = (modelColumn == 1) ? node.getLeftObject() : node.getRightObject();
            if (side instanceof ConfigInfo) {
                text = ((ConfigInfo) side).getValue();
                tip = text;
            } else if (result != ResultType.FOLDER) {
                missing = true;
                text = "(missing)";
            }
        }

        setText(text);
        setToolTipText(tip);
        setFont(getFont().deriveFont(missing ? Font.ITALIC : Font.PLAIN));
        if (!isSelected) {
            setForeground(missing ? Color.gray : (result == ResultType.DIFFPROPS ? DIFF_COLOR : table.getForeground()));
        }

        return this;
    }

    private static DiffTreeTableNode getNode(JTable table, int row) {
        if (table instanceof JXTreeTable) {
            TreePath path = ((JXTreeTable) table).getPathForRow(row);
            if (path != null && path.getLastPathComponent() instanceof DiffTreeTableNode) {
                return (DiffTreeTableNode) path.getLastPathComponent();
            }
        }
        return null;
    }
}
