/*
 * Shows bound data in a JPropertyEditor by passing the whole object to setBean, so the editor
 * presents that object's properties. Components of any other type are not changed and only produce
 * an error in the log.
 */
package org.milalix.databinding;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.util.JPropertyEditor;

/**
 * A simple DataBinding framework. Observe changes on the BindingPackage and populate JPropertyEditor
 * 
 * 
 * @see org.milalix.util.JPropertyEditor
 */
public class JPropertyEditorPropertySetter extends AbstractPropertySetter {
    private static Log log = LogFactory.getLog( JPropertyEditorPropertySetter.class );

    /**
     * Observe pattern
     */
    public void setProperty( JComponent component, Object data ) {
        if( isCompatible ( component ) ) {
            JPropertyEditor jpe = (JPropertyEditor) component;
            // The data is handed over as is, with no conversion or null check in this method.
            jpe.setBean( data );
        } else {
            log.error( "JPropertyEditorPropertySetter Error: " + component.getName() + " is not a JPropertyEditor" );
        }
    }

    public boolean isCompatible( JComponent jc ) {
        return ( jc instanceof JPropertyEditor );
    }
}
