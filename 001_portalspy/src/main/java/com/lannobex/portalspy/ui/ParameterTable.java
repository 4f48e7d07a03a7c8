package com.lannobex.portalspy.ui;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

/**
 * Name/value table for request parameters. The model keeps an empty last row for
 * entering a new parameter; a new empty row is added as soon as it gets filled in.
 */
public class ParameterTable extends JTable {

    private static final String[] COLUMN_NAMES = {"Name", "Value", ""};

    public ParameterTable() {
        super(new ParameterTableModel(COLUMN_NAMES));
        ((ParameterTableModel) getModel()).addEmptyRow();
        setSurrendersFocusOnKeystroke(true);
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        if (getModel() instanceof ParameterTableModel) {
            // the hidden column holds no data: keep it out of view
            if (getColumnModel().getColumnCount() > ParameterTableModel.HIDDEN_INDEX) {
                removeColumn(getColumnModel().getColumn(ParameterTableModel.HIDDEN_INDEX));
            }
            ParameterTableModel model = (ParameterTableModel) getModel();
            if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() >= 0 && !model.hasEmptyRow()) {
                model.addEmptyRow();
            }
        }
    }
}
