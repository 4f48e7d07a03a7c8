/*
 * Keeps a Swing table model as a component and hands the JTable a TableModel. The model is a
 * TableModel child found through SwiXUtil.searchChild if there is one. Otherwise it is an
 * XPathTableModel built from JTableColumnModel children, or, when there are none, from the string
 * properties of this component. Rows are whole data objects given through setOriginData or
 * setOriginNumber, and each cell is read from its row by the column's XPath or by index. Cell
 * edits are sent as commands to the parent frame, and LayDownTableModel transposes any model for
 * display.
 */
package org.milalix.databinding;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.framework.AbstractSwiXComponent;
import org.milalix.framework.XPathUtil;
import org.milalix.util.SwiXUtil;

/**
 * JTableModel define a TableModel
 * 
 */
public class JTableModel extends AbstractSwiXComponent{
    
    private static Log log = LogFactory.getLog(JTableModel.class);
    
    /**
     * The five string properties are split by SwiXUtil only when getModel finds no
     * JTableColumnModel children, and only on the first call to getModel.
     */
    private String columns = null;

    private String columnTitles = null;
    
    private String columnTypes = null;
    
    private String editablesColumns = null;
    
    private String actionEditColumns = null;
    
    /**
     * Filled lazily by getModel or directly by setModel, and reused after that.
     */
    protected TableModel model = null;
    
    protected JTableColumnModel[] columnModels = null;
    
    /**
     * Return all JTableColumnModel define in JTableModel
     * @return JTableColumnModel[]
     */
    public JTableColumnModel[] getColumnModels(){
        // Only direct children are scanned, in component order. With none the result is an empty
        // array, not null. The array is cached on the first call, so children added later are
        // never seen.
        if (columnModels == null){
            ArrayList result = new ArrayList();
            Component[] children = this.getComponents();
            for (int i=0; i<children.length; i++){
                if (children[i] instanceof JTableColumnModel){
                    result.add(children[i]);
                }
            }
            columnModels = 
                (JTableColumnModel[]) result.toArray(new JTableColumnModel[result.size()]);
        }
        return columnModels;
    }

    /**
     * Return the definition JTableModel
     * @return TableModel
     */
    public TableModel getModel(){
        // The order is an existing TableModel child first, then JTableColumnModel children, then
        // the string properties. Once built, the model is cached, so later property changes have
        // no effect.
        if (model == null){
            model = (TableModel) SwiXUtil.searchChild(TableModel.class, this);
            if (model == null){
                String[] columns = null;
                String[] columnTitles = null;
                Class[] columnTypes = null;
                boolean[] editablesColumns = null;
                String[] actionEditColumns = null;
                JTableColumnModel[] columnModels = this.getColumnModels();
                // Column children take priority: when any exist, the string properties are ignored
                // entirely.
                if (columnModels.length >0){
                    columns        = new String[columnModels.length];
                    columnTitles   = new String[columnModels.length];
                    columnTypes    = new Class[columnModels.length];
                    editablesColumns = new boolean[columnModels.length];
                    actionEditColumns = new String[columnModels.length];
                    for (int i=0; i<columnModels.length; i++){
                        columns[i] = columnModels[i].getProperty();
                        editablesColumns[i] = columnModels[i].isEditable();
                        actionEditColumns[i] = columnModels[i].getActionEdit();
                        columnTypes[i] = SwiXUtil.getClassFromString(columnModels[i].getType());
                        // A column without a title shows its property, so a column with property
                        // "name" and no title is headed "name".
                        if (columnModels[i].getTitle() != null){
                            columnTitles[i] = columnModels[i].getTitle();
                        }
                        else{
                            columnTitles[i] = columnModels[i].getProperty();
                        }
                    }
                }
                else{
                    // Each array stays null when its property is unset, and XPathTableModel falls
                    // back to defaults for a null array. Titles default to the same array as the
                    // columns.
                    if (this.columns !=null)
                        columns = SwiXUtil.split(this.getColumns());
                    if (this.columnTitles !=null)
                        columnTitles = SwiXUtil.split(this.getColumnTitles());
                    else
                        columnTitles = columns;
                    if (this.columnTypes !=null)
                        columnTypes = SwiXUtil.splitToClass(this.getColumnTypes());
                    if (this.editablesColumns != null)
                        editablesColumns = SwiXUtil.splitToBoolean(this.getEditableColumns());
                    if (this.actionEditColumns !=null)
                        actionEditColumns = SwiXUtil.split(this.getActionEditColumns());
                }
                model = new XPathTableModel(columnTitles, columns, columnTypes, 
                        editablesColumns, actionEditColumns);
            }
        }
        return model;
        
    }
    
    /**
     * Set the TableModel
     * @param model The TableModel 
     */
    public void setModel(TableModel model){
        // The new model is also installed on the nearest JTable ancestor, so the visible table
        // follows. Without such an ancestor it is only stored, and setting the same instance again
        // does nothing.
        if (this.model != model){
            this.model = model;
            Container parent = this.getParent();
            while (parent !=null && !(parent instanceof JTable)){
                parent = parent.getParent();
            }
            if (parent instanceof JTable){
                ((JTable)parent).setModel(model);
            }
        }
    }
    
    /**
     * set Data for JTableModel
     * @param data The data for the JTableModel
     */
    public void setOriginData(Object[] data){
        // Calling getModel here may build the model. Data is dropped silently when the model is
        // not an XPathTableModel.
        if (this.getModel() instanceof XPathTableModel){
            ((XPathTableModel)this.getModel()).setData(data);
        }
    }
    
    /**
     * Gives n rows whose objects are all null, so cells depend only on XPaths that use $row and
     * $col. For example, n = 3 yields rows 0 to 2. A negative n throws NegativeArraySizeException.
     */
    public void setOriginNumber(int n){
        Object[] data= new Object[n];
        this.setOriginData(data);
    }
        
    public String getColumns() {
        return columns;
    }
    
    public void setColumns(String columns) {
        this.columns = columns;
    }
    
    public String getColumnTitles() {
        return columnTitles;
    }
    
    public void setColumnTitles(String columnTitles) {
        this.columnTitles = columnTitles;
    }
    
    public String getColumnTypes() {
        return columnTypes;
    }
    
    public void setColumnTypes(String columnTypes) {
        this.columnTypes = columnTypes;
    }
    
    public String getEditableColumns() {
        return editablesColumns;
    }
    
    public void setEditableColumns(String editablesColumns) {
        this.editablesColumns = editablesColumns;
    }
    
    
    public String getActionEditColumns() {
        return actionEditColumns;
    }
    
    public void setActionEditColumns(String actionEditColumns) {
        this.actionEditColumns = actionEditColumns;
    }
    
    
    /**
     * Inner, not static, because getValueAt and setValueAt reach the enclosing JTableModel's
     * parent frame.
     */
    public class XPathTableModel extends AbstractTableModel{
        
        /**
         * Starts as an empty array, so the row count is 0 until setData is called.
         */
        protected Object[] data = null;
        
        protected String[] columnTitles =  null;  
        
        protected String[] columns = null;
        
        protected Class[] types = null;
        
        protected boolean[] editableColumns =  null;  
        
        protected String[] actionEditColumns =  null;  
        
        public XPathTableModel(String[] columnTitles, String[] column, 
                Class[] types, boolean[] editableColumns, String[] actionEditColumns){
            data = new Object[0];
            this.columnTitles = columnTitles;
            this.columns = column;
            this.types = types;
            this.editableColumns = editableColumns;
            this.actionEditColumns = actionEditColumns;
        }
        
        /**
         * ArrayUtils.indexOf matches by equals and returns -1 when the object is not a row, which
         * is how callers spot values to skip.
         */
        public int indexOf(Object o){
            int result;
            result = ArrayUtils.indexOf(data, o);
            return result;
        }
        
        public void setData(Object[] data){
            this.data = data;
            // Tells every listener, including the JTable, that all rows may have changed.
            fireTableDataChanged();
        }
        
        public Object[] getData(){
            return data;
        }
        
        public int getRowCount() {
            return data.length;
        }

        public int getColumnCount() {
            // With neither columns nor titles there is still one column. An array row then shows
            // its element 0 there.
            int result = 1;
            if (columns != null){
                result = columns.length;
            }
            else if (columnTitles != null){
                result = columnTitles.length;
            }
            return result;
        }
        
        
        public Class getColumnClass(int columnIndex){
            Class result=null;
            if (types != null){
                result = types[columnIndex];
            }
            // A missing types array or a null entry falls back to AbstractTableModel's default,
            // Object.class.
            if (result == null){
                result = super.getColumnClass(columnIndex);
            }
            return result;
        }
        
        /**
         * With no editable flags every cell is read-only. The row index is ignored, so editability
         * is per column.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex){
            boolean result=false;
            if (editableColumns != null){
                result = editableColumns[columnIndex];
            }
            return result;
        }
        
        public String getColumnName(int column) {
            String result = null;
            if (columnTitles != null){
                result = columnTitles[column];
            }
            else{
                // With no titles, AbstractTableModel supplies spreadsheet-style names: A, B, C and
                // so on.
                result = super.getColumnName(column);
            }
            return result;
        }

        public Object getValueAt(int row, int col) {
            Object o=null;
            if (data != null){
                o = data[row];
            }
            // The column's entry in columns is an XPath evaluated against the row object, not a
            // plain property name.
            String xpath = null;
            if (columns != null){
                xpath = columns[col];
            }
            Object result = o;
            if (xpath != null){
                // The context is built on the frame's shared context with the row as its bean.
                // XPaths can also use $o for the row, and $row and $col for the cell indices.
                JXPathContext jx = XPathUtil.newContext(JTableModel.this.getParentFrame().getXmlEngine().getSharedContext(), o);
                jx.getVariables().declareVariable("o",o);
                jx.getVariables().declareVariable("row",new Integer(row));
                jx.getVariables().declareVariable("col",new Integer(col));
                try{
                  result = XPathUtil.applyXPath(xpath, null, jx, false);
                }
                catch (Exception eee){
                    result = null;
                    if (log.isWarnEnabled()){
                        log.warn("Can't evaluate xpath: "+xpath,eee);
                    }
                }
                
            }
            else if (o != null && o.getClass().isArray()){
                result = Array.get(o,col);
            }
            else if (o != null && o instanceof List){
                result = ((List)o).get(col);
            }
            else if (log.isWarnEnabled()){
                log.warn("TableModel doesn't have xpath and data don't be Array or List");
            }
            return result;
        }
    
        /**
         * The edited value is never stored here. When the column has an action, a
         * JTableModelEventValue with the row object and new value is passed to the frame's
         * command. Otherwise the edit is dropped and the cell keeps showing its old value.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex){
            if (actionEditColumns != null){
                String action = actionEditColumns[columnIndex];
                if (action != null){
                    Object object = data[rowIndex];
                    TableModelEvent e = new JTableModelEventValue(this, rowIndex, columnIndex, object, aValue);
                    getParentFrame().executeCommand(this, action, e);
                }
            }
       }
    }
    
    /**
     * Transposed view of a TableModel: rows become columns,
     * the first column holds the column names of the parent model.
     *
     */
    public static class LayDownTableModel implements TableModel, TableModelListener{
        
        /**
         * A parent cell at row r and column c appears here at row c and column r + 1. So a parent
         * of 5 rows and 3 columns shows as 3 rows and 6 columns.
         */
        protected TableModel parent = null;
        
        /**
         * Being a HashSet, it ignores duplicate listeners and gives no fixed order of
         * notification.
         */
        protected Set listeners = new HashSet();
        
        public LayDownTableModel(TableModel parent){
            this.parent = parent;
            // Registering on the parent lets its changes reach this model's own listeners through
            // tableChanged.
            parent.addTableModelListener(this);
        }
        
        public int getRowCount() {
            return parent.getColumnCount();
        }

        public int getColumnCount() {
            return parent.getRowCount()+1;
        }
        
        public String getColumnName(int columnIndex){
            // Null names leave the transposed header blank.
            return null;
        }
        
        public Class getColumnClass(int columnIndex){
            return Object.class;
        }
        
        public boolean isCellEditable(int rowIndex, int columnIndex){
            // Column 0 holds the parent's column names and cannot be edited. Other columns map
            // back with indices swapped.
            if (columnIndex==0) return false;
            return parent.isCellEditable(columnIndex-1, rowIndex);
        }
        
        public Object getValueAt(int rowIndex, int columnIndex){
            if (columnIndex==0){
                return parent.getColumnName(rowIndex);
            }
            else
                return parent.getValueAt(columnIndex-1, rowIndex);
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex){
            // Column 0 is not guarded here. It relies on isCellEditable returning false so the
            // JTable never edits it.
            parent.setValueAt(aValue, columnIndex-1, rowIndex);
        }
        
        public void addTableModelListener(TableModelListener l){
            listeners.add(l);
        }
        
        public void removeTableModelListener(TableModelListener l){
            listeners.remove(l);
        }
        
        public void tableChanged(TableModelEvent e){
            // Reformat TableModelEvent
            e = new TableModelEvent((TableModel)e.getSource(),TableModelEvent.HEADER_ROW);
            if (log.isDebugEnabled()) log.debug("call tableChanged with "+e+" on "+listeners);
            for (Iterator i=listeners.iterator(); i.hasNext();){
                TableModelListener l = (TableModelListener)i.next();
                l.tableChanged(e);
            }
        }
    }
}
