/*
 * Wires a JTable to its JTableModel child and binds data to it. init installs the model, rebuilds
 * the column model from JTableColumnModel children unless the table is transposed, and attaches
 * the custom renderer and editor. setProperty reads the data as a selection when the child holds
 * an XPathTableModel. Without a child, it reads the data as a grid and builds a DefaultTableModel.
 */
package org.milalix.databinding;

import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.commands.TableEvents;
import org.milalix.framework.SwiXMLEngine;
import org.milalix.util.SwiXUtil;

public class JTablePropertySetter extends AbstractPropertySetter{
    
    private static final Log log = LogFactory.getLog(JTablePropertySetter.class);

    public void init(JComponent jc, SwiXMLEngine engine){
        if (isCompatible(jc)){
            JTable table = (JTable)jc;
            JTableModel jmodel = (JTableModel) SwiXUtil.searchChild(JTableModel.class, jc);
            if (jmodel != null){
                TableModel model = jmodel.getModel();
                boolean layDown = setModel(table, model);
                // The custom columns are skipped for a transposed table, because its columns are
                // data rows rather than the defined columns.
                if ( ! layDown){
                    JTableColumnModel[] columnModels = jmodel.getColumnModels();
                    if (columnModels.length > 0){
                        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
                        for (int i=0; i<columnModels.length; i++){
                            TableColumn col = columnModels[i].getTableColumn();
                            // The model index is set to the column's position because
                            // XPathTableModel built its arrays in that same order.
                            col.setModelIndex(i);
                            columnModel.addColumn(col);
                        }
                        table.setColumnModel(columnModel);
                    }
                }
            }
            // The renderer and editor are installed even when no JTableModel child exists.
            JTableRenderer renderer  = new JTableRenderer();
            renderer.setRenderer(jc);
            JTableEditor editor  = new JTableEditor();
            editor.setRenderer(jc);
        }
    }

    
    public void setProperty(JComponent component, Object data) {
        if (isCompatible(component)){
            JTable table = (JTable)component;
            JTableModel jmodel = 
                (JTableModel) SwiXUtil.searchChild(JTableModel.class, component);
            if (jmodel != null){
                // Here the data names rows to select: each value is looked up with indexOf, and
                // values not found are skipped.
                if (jmodel.getModel() instanceof JTableModel.XPathTableModel){
                    JTableModel.XPathTableModel model = 
                        (JTableModel.XPathTableModel)jmodel.getModel();
                    Object[] selected = SwiXUtil.getValues(data);
                    table.clearSelection();
                    for (int i=0; i<selected.length; i++){
                        int row = model.indexOf(selected[i]);
                        // With toggle true and extend false, changeSelection adds the row to the
                        // current selection instead of replacing it.
                        if ( row != -1 )
                            table.changeSelection(row, 0, false, true);
                    }
                }
            }else{
                // Each data element becomes one row of values.
                Object[][] datatab = getTableValues(data);
                Object[] header = null;
                String columnName= (String)table.getClientProperty("columnNames");
                if (columnName != null){
                    header = SwiXUtil.split(columnName, ",");
                } else {
                    // Without a columnNames client property, the header takes the first row's
                    // width and holds null names.
                    header = new Object[datatab.length > 0 ? datatab[0].length : 0];
                }
                TableModel model = new DefaultTableModel(datatab, header);
                this.setModel(table, model);
            }
        }
    }

    protected boolean setModel(JTable table, TableModel model) {
        TableModel oldModel = table.getModel();
        // Any client property value other than the string "true" leaves the table untransposed.
        boolean layDown = "true".equals(table.getClientProperty("layDown"));
        if (layDown){
            model = new JTableModel.LayDownTableModel(model);
        }
        table.setModel(model);
        // The TableEvents listeners in the "_TableEvents" client property are moved from the old
        // model to the new one, so they keep receiving changes after the swap.
        List events = (List) table.getClientProperty("_TableEvents");
        if(events != null)
            for(Iterator i = events.iterator(); i.hasNext(); ) {
                TableEvents e = (TableEvents) i.next();
                oldModel.removeTableModelListener(e);
                table.getModel()
                    .addTableModelListener(e);
            }
        return layDown;
    }

    public boolean isCompatible(JComponent component) {
        return component instanceof JTable;
    }
    
    /**
     * The outer array is filled in place with row arrays, and the result is cast to Object[][].
     * That cast needs the array from getValues to be created as Object[][] or a subtype.
     */
    protected Object[][] getTableValues(Object data){
        Object[] dataArray = SwiXUtil.getValues(data);
        for (int i=0; i<dataArray.length; i++){
            Object[] object = SwiXUtil.getValues(dataArray[i]);
            dataArray[i] = object;
        }
        return (Object[][])dataArray;
    }

}
