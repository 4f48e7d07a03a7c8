/*
 * Binds a data value to a JListModel holder by turning it into an array with SwiXUtil.getValues,
 * wrapping that in a fresh DefaultComboBoxModel and handing it to JListModel.setModel, which
 * pushes the model on to the nearest enclosing JList. A null value goes through the same path, and
 * setNullProperty then reports it as handled.
 */
package org.milalix.databinding;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.util.SwiXUtil;

/**
 * bind BindingPackage to JListModel
 */
public class JListModelPropertySetter extends ListModelPropertySetter {
    private static Log log = LogFactory.getLog( JListModelPropertySetter.class );

    public boolean setNullProperty( JComponent jc, JXPathContext jxpathContext ) {
        setProperty ( jc , null );
        return true;
    }

    public void setProperty( JComponent component, Object data ) {
        if( isCompatible ( component ) ) {
            JListModel listModel = (JListModel) component;
            Object[] obj = SwiXUtil.getValues( data );
            // A DefaultComboBoxModel is required here because JListPropertySetter casts the
            // holder's model to that type and uses getIndexOf to map selected values to indices.
            DefaultComboBoxModel cbm = new DefaultComboBoxModel( obj );
            listModel.setModel( cbm );
        } else {
            // Incompatible components are only logged; no model is built.
            log.error( "JComboBoxModelPropertySetter: Error: " + component.getName() + " is not a JComboBoxModel" );
        }
    }

    public boolean isCompatible ( JComponent jc ) {
        return (jc instanceof JListModel );
    }
}
