/*
 * Fills a JList from bound data in one of two ways, chosen by whether the list contains a
 * JListModel child. With such a child, the engine first refreshes the child so its model is
 * loaded, that model becomes the list contents, and the bound data is treated as the selection.
 * Without one, the bound data itself becomes the list items. init must run first so that the
 * custom JListRenderer is installed.
 */
package org.milalix.databinding;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.framework.SwiXMLEngine;
import org.milalix.util.SwiXUtil;

/**
 * Observe DTO objects and populate JList component
 * 
 */
public class JListPropertySetter extends AbstractPropertySetter {
    private static Log log = LogFactory.getLog( JListPropertySetter.class );

    /**
     * Inject custom ListCellRenderer if necessary
     * 
     * @see javax.swing.ListCellRenderer
     */
    public void init( JComponent jc, SwiXMLEngine engine ) {
        if( isCompatible ( jc ) ) {
            // Inject custom renderer to support JPropertyEditor binding
            JListRenderer renderer = new JListRenderer();
            // Installs the renderer on the list through JRenderer's setRenderer, so every cell is
            // drawn by JListRenderer.
            renderer.setRenderer( jc );
        }
    }

    /**
     * Observer interface
     */
    public void setProperty( JComponent component, Object data ) {
        if( isCompatible ( component ) ) {
            JList list = (JList) component;

            JListModel jmodel = (JListModel)SwiXUtil.searchChild( JListModel.class, component );
            if( jmodel != null ) {
                // The refresh has to come before getModel so that the child's model reflects
                // current data rather than a stale or null one.
                jmodel.getParentFrame().getXmlEngine().refresh(jmodel);
                // The cast assumes the child's model was built by JListModelPropertySetter; any
                // other ListModel type throws ClassCastException.
                DefaultComboBoxModel model = (DefaultComboBoxModel)jmodel.getModel();
                if( model != null ) {
                    list.setModel(model);

                    Object []selectedObject = SwiXUtil.getValues( data );
                    int [] selectedIndex = new int [selectedObject.length];
                    for( int i=0; i<selectedIndex.length; i++ ) {
                        // Each selected value maps to its position in the model, for example model
                        // [a, b, c] with data [c, a] gives indices [2, 0]; a value not in the
                        // model yields -1.
                        selectedIndex[i] = model.getIndexOf( selectedObject[i] );
                    }
                    list.setSelectedIndices( selectedIndex );
                }
            } else {
                JList jl = (JList) component;
                Object obj[] = SwiXUtil.getValues( data );

                // With no model holder, the list shows the bound values directly and no selection
                // is set.
                jl.setListData( obj );
            }
        } else {
            log.error( "JListPropertySetter: Error: " + component.getName() + " is not a JList" );
        }
    }

    public boolean isCompatible( JComponent jc ) {
        return ( jc instanceof JList );
    }
}
