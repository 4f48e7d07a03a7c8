/*
 * Routes each JTable cell through a real renderer that JRenderer chooses per value, with
 * DefaultTableCellRenderer as the initial one. The value is converted before painting and a
 * tooltip is set on the result.
 */
package org.milalix.databinding;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Renderer for JTable
 * 
 */
public class JTableRenderer extends JRenderer implements TableCellRenderer {
    
    private static final Log log = LogFactory.getLog(JTableRenderer.class);
    
    public void setRenderer(JComponent jc, JRenderer renderer){
        if (jc instanceof JTable){
            ((JTable)jc).setDefaultRenderer(Object.class, (TableCellRenderer) renderer);
        }
        else{
            log.warn("JTableRenderer must be used only for JTable");
        }
    }
    
    public Component getTableCellRendererComponent(
                                                   JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        
        // Runs on every paint, before getRealRenderer is used.
        initRealRenderer(TableCellRenderer.class, new DefaultTableCellRenderer());
        TableCellRenderer renderer = (TableCellRenderer) getRealRenderer(value);
        // Convert the value before handing it to the real renderer
        Object renderValue = getValue((JComponent) renderer, value);
        Component result = renderer.getTableCellRendererComponent(table,
                renderValue, isSelected, hasFocus, row, column);
        setToolTip((JComponent)renderer, value, result);
        // The table is registered with ToolTipManager so the tooltips set on cells are actually
        // shown.
        ToolTipManager.sharedInstance().registerComponent(table);
        return result;
    }
}
