package com.lannobex.portalspy.ui;

import javax.swing.table.TableColumn;

import org.jdesktop.swingx.table.TableColumnExt;
import org.milalix.databinding.JTableColumnModel;

/**
 * Extends milalix's JTableColumnModel so it uses TableColumnExt for its
 * table column.
 *
 */
public class JXTableColumnModel extends JTableColumnModel {
	/**
	 * Created once and titled from getTitle(). Later calls return the same TableColumnExt.
	 */
	public TableColumn getTableColumn() {
		if (tableColumn == null) {
			tableColumn = new TableColumnExt();
			tableColumn.setHeaderValue(getTitle());
		}
		
		return tableColumn;
	
	}
}
