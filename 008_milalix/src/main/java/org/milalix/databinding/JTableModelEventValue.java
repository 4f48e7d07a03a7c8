package org.milalix.databinding;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * A cell edit: the row object and the value entered, handed to the
 * column's actionEdit command.
 */
public class JTableModelEventValue extends TableModelEvent {

    private final Object rowObject;
    private final Object newValue;

    public JTableModelEventValue(TableModel source, int row, int column, Object rowObject, Object newValue) {
        super(source, row, row, column, UPDATE);
        this.rowObject = rowObject;
        this.newValue = newValue;
    }

    public Object getRowObject() {
        return rowObject;
    }

    public Object getNewValue() {
        return newValue;
    }
}
