package org.milalix.databinding;

import javax.swing.table.TableColumn;

import org.milalix.framework.AbstractSwiXComponent;

/**
 * Child tag of JTableModel describing one column: title, property (the
 * XPath evaluated on the row object), type (class name), editable and
 * actionEdit (command run on edit).
 */
public class JTableColumnModel extends AbstractSwiXComponent {

    protected TableColumn tableColumn;
    private String title;
    private String property;
    private String type;
    private boolean editable;
    private String actionEdit;

    public TableColumn getTableColumn() {
        if (tableColumn == null) {
            tableColumn = new TableColumn();
            tableColumn.setHeaderValue(getTitle() != null ? getTitle() : getProperty());
        }
        return tableColumn;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getActionEdit() {
        return actionEdit;
    }

    public void setActionEdit(String actionEdit) {
        this.actionEdit = actionEdit;
    }
}
