/*
 * Draws the side columns of the diff tree table as centered icons with tooltips instead of text. A
 * result that exists on one side shows a file, text or component icon only in that side's column
 * (1 for left, 2 for right); the other column stays blank with a "missing" tooltip. DIFFFILE and
 * DIFFTEXT rows show the icon and the difference tooltip in both columns, and any other result
 * leaves the cell empty.
 */
package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.tree.TreeTypes;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiffTreeTableCellRenderer extends DefaultTableCellRenderer {

	private static final Log LOG = LogFactory
			.getLog(DiffTreeTableCellRenderer.class);

	private static final ImageIcon TEXT_IMG = TreeTypes.getInstance()
			.getSmallIcon("textfile");

	private static final ImageIcon FILE_IMG = TreeTypes.getInstance()
			.getSmallIcon("file");

	private static final ImageIcon COMP_IMG = TreeTypes.getInstance()
			.getSmallIcon("component");

	private static final String COMP_EXISTS_TT = "Component exists";

	private static final String COMP_MISSING_TT = "Component missing";

	private static final String EXISTS_TT = "File exists";

	private static final String MISSING_TT = "File missing";

	private static final String DIFF_TT = "Difference detected";

	public DiffTreeTableCellRenderer() {
		super();
		// 0 is SwingConstants.CENTER.
		this.setHorizontalAlignment(0);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		// The super call applies the selection and focus colours; text, icon and tooltip are then
		// cleared so the enum's text never shows and no state carries over from the previous cell.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
				row, column);

		setText("");
		setIcon(null);
		setToolTipText(null);

		if (value != null) {

			// Every non-null value must be a ResultType. For example, a LEFTFILE row shows the
			// file icon with "File exists" in column 1 and only the "File missing" tooltip in
			// column 2.
			switch ((DiffTreeTableModel.ResultType) value) {
			case LEFTFILE:
				if (column == 1) {
					setIcon(FILE_IMG);
					setToolTipText(EXISTS_TT);
				} else {
					setToolTipText(MISSING_TT);
				}
				break;
			case LEFTTEXT:
				if (column == 1) {
					setIcon(TEXT_IMG);
					setToolTipText(EXISTS_TT);
				} else {
					setToolTipText(MISSING_TT);
				}
				break;
			case LEFT:
				if (column == 1) {
					setIcon(COMP_IMG);
					setToolTipText(COMP_EXISTS_TT);
				} else {
					setToolTipText(COMP_MISSING_TT);
				}
				break;
			case RIGHTFILE:
				if (column == 2) {
					setIcon(FILE_IMG);
					setToolTipText(EXISTS_TT);
				} else {
					setToolTipText(MISSING_TT);
				}
				break;
			case RIGHTTEXT:
				if (column == 2) {
					setIcon(TEXT_IMG);
					setToolTipText(EXISTS_TT);
				} else {
					setToolTipText(MISSING_TT);
				}
				break;
			case RIGHT:
				if (column == 2) {
					setIcon(COMP_IMG);
					setToolTipText(COMP_EXISTS_TT);
				} else {
					setToolTipText(COMP_MISSING_TT);
				}
				break;
			case DIFFFILE:
				setToolTipText(DIFF_TT);
				setIcon(FILE_IMG);
				break;
			case DIFFTEXT:
				setToolTipText(DIFF_TT);
				setIcon(TEXT_IMG);
				break;
			default:
				setToolTipText(null);
				setIcon(null);
				break;
			}
		} else {
			LOG.warn("tree table cell renderer value is null");
		}

		return this;
	}
}
