package org.milalix.databinding;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * Default cell editor of a JTable: hands the value, as the renderer shows
 * it, to the table's own editor.
 */
public class JTableEditor extends JRenderer implements TableCellEditor {

    public void setRenderer(JComponent jc, JRenderer renderer) {
        if (jc instanceof JTable) {
            JTable table = (JTable) jc;
            initRealRenderer(TableCellEditor.class, table.getDefaultEditor(Object.class));
            table.setDefaultEditor(Object.class, (TableCellEditor) renderer);
        }
    }

    private TableCellEditor real() {
        return (TableCellEditor) getRealRenderer(null);
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        return real().getTableCellEditorComponent(table, getValue(null, value), isSelected, row, column);
    }

    public Object getCellEditorValue() {
        return real().getCellEditorValue();
    }

    public boolean isCellEditable(EventObject anEvent) {
        return real().isCellEditable(anEvent);
    }

    public boolean shouldSelectCell(EventObject anEvent) {
        return real().shouldSelectCell(anEvent);
    }

    public boolean stopCellEditing() {
        return real().stopCellEditing();
    }

    public void cancelCellEditing() {
        real().cancelCellEditing();
    }

    public void addCellEditorListener(CellEditorListener l) {
        real().addCellEditorListener(l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        real().removeCellEditorListener(l);
    }
}
