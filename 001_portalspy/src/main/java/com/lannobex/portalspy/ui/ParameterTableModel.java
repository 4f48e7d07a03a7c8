/*
 * Holds name/value parameter rows for a Swing table, each row an array whose first two slots are
 * the editable name and value and whose third slot is a hidden column that reads as an empty
 * string. Rows are replaced in bulk by setDataVector, edited one cell at a time through
 * setValueAt, and read back by getParameters as an ordered map. Both clear and setDataVector
 * append a blank trailing row to type into, and hasEmptyRow tells callers whether the last row is
 * still blank.
 */
package com.lannobex.portalspy.ui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ParameterTableModel extends AbstractTableModel {
	private static final Log LOG = LogFactory.getLog(ParameterTableModel.class);
	static final int NAME_INDEX = 0;
	static final int VALUE_INDEX = 1;
	static final int HIDDEN_INDEX = 2;

	protected String[] columnNames;

	/**
	 * Each element is one row array indexed by NAME_INDEX, VALUE_INDEX and HIDDEN_INDEX; clear and
	 * setDataVector swap in a new Vector rather than emptying this one.
	 */
	protected Vector dataVector = new Vector();

	ParameterTableModel(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public boolean isCellEditable(int row, int col) {
		if(col == HIDDEN_INDEX) return false;
		return true;
	}

	public Class getColumnClass(int column) {
		switch(column) {
		case NAME_INDEX:
		case VALUE_INDEX: return String.class;
		default: return Object.class;
		}
	}

	public Object getValueAt(int row, int column) {
		Object[] entry = (Object[]) dataVector.get(row);
		switch(column) {
		case NAME_INDEX:
		case VALUE_INDEX: return entry[column];
		// Any column past VALUE_INDEX shows an empty string, whatever the row array holds there.
		default: return "";
		}
	}

	public void setValueAt(Object value, int row, int column) {
		Object[] entry = (Object[]) dataVector.get(row);
		switch(column) {
		case NAME_INDEX:
		case VALUE_INDEX: 
			entry[column] = value;
			break;

		default: 
			// Writes to the hidden column are dropped with a warning, but the cell-updated event
			// below still fires.
			LOG.warn("invalid index");
		break;
		}

		fireTableCellUpdated(row, column);
	}

	public int getRowCount() {
		return dataVector.size();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	Map<String, String> getParameters() {
		@SuppressWarnings("unchecked")
		Vector clonedData = (Vector)dataVector.clone();

		Map<String, String> retval = new LinkedHashMap<String, String>(clonedData.size());
		for(int i = 0; i < clonedData.size(); i++) {
			Object[] entry = (Object[])clonedData.get(i);
			String name = (String)entry[0];
			String value = (String)entry[1];
			// Rows with a null or empty name or value are skipped, and a repeated name overwrites
			// the earlier value but keeps its first position; for example rows (a,1), (b,""),
			// (a,2) give {a=2}.
			if(name != null && name.length() > 0 && (value != null && value.length() > 0)) retval.put(name, value);
		}

		return retval;
	}

	public boolean hasEmptyRow() {
		if(dataVector.size() == 0) return false;
		// Only the last row is checked, and a name and value made only of whitespace count as
		// blank.
		String[] entry = (String[])dataVector.get(dataVector.size() - 1);
		if(entry[0].trim().equals("") && entry[1].trim().equals("")) return true;
		return false;
	}

	void clear() {
		int size = dataVector.size();
		dataVector = new Vector();
		// Listeners first learn that every old row is gone; the blank row is then reported as a
		// separate insert.
		fireTableRowsDeleted(0, size - 1);
		addEmptyRow();
	}

	public void addEmptyRow() {
		dataVector.add(new String[]{"", "", ""});
		fireTableRowsInserted(dataVector.size() - 1, dataVector.size() - 1);
	}

	void removeRow(int row) {
		dataVector.removeElementAt(row);
		fireTableRowsDeleted(row, row);
	}

	/**
	 * Replaces the value in the <code>dataVector</code> instance
	 * variable with the values in the array <code>dataVector</code>
	 * and appends an empty row. Does nothing if the array is null or empty.
	 * The first index in the <code>Object[][]</code> array is the row index
	 * and the second is the column index.
	 *
	 * @param dataVector         the new data vector
	 */    
	public void setDataVector(Object[][] dataVector) {
		if((dataVector == null) || (dataVector.length == 0)) return;
		Vector dV = new Vector(dataVector.length);
		for(int i = 0; i < dataVector.length; i++) dV.add(dataVector[i]);
		this.dataVector = dV;
		// A structure change is fired because the whole row set is swapped, not single rows.
		fireTableStructureChanged();
		addEmptyRow();
	}
}
