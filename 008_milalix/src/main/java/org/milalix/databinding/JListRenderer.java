/*
 * Draws each JList cell by delegating to a real ListCellRenderer chosen per value, falling back to
 * a DefaultListCellRenderer. Before drawing, the value is converted through getValue; afterwards a
 * tool tip is applied to the result, and the list is registered with the shared ToolTipManager so
 * those tips appear.
 */
package org.milalix.databinding;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ToolTipManager;

/**
 * format rendering
 * 
 */
public class JListRenderer extends JRenderer implements ListCellRenderer {

    /**
     * jc must be a JList and renderer a ListCellRenderer, otherwise the casts throw
     * ClassCastException.
     */
    public void setRenderer( JComponent jc, JRenderer renderer ) {
        ( (JList) jc ).setCellRenderer( (ListCellRenderer) renderer );
    }

    public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {

        initRealRenderer( ListCellRenderer.class, new DefaultListCellRenderer() );
        // The real renderer is chosen from the cell value, so different values in the same list
        // can use different renderers.
        ListCellRenderer renderer = (ListCellRenderer) getRealRenderer( value );

        Object renderValue = getValue( (JComponent) renderer, value );

        // The delegate receives the converted value, while the tool tip below is built from the
        // original value.
        Component result = renderer.getListCellRendererComponent( list, renderValue, index, isSelected, cellHasFocus );

        setToolTip( (JComponent) renderer, value, result );

        // register the list with the shared tool tip manager so its tool tips are shown
        ToolTipManager.sharedInstance().registerComponent( list );

        return result;
    }

}
