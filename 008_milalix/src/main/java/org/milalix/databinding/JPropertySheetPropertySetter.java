package org.milalix.databinding;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Update JPropertySheet panel content 
 * 
 * Read-write support (changes to the widgets update the corresponding dto)
 */
public class JPropertySheetPropertySetter extends AbstractPropertySetter {
    private static Log log = LogFactory.getLog( JPropertySheetPropertySetter.class );

    /**
     * Observer pattern
     * 
     * populate JPropertySheet panel with the BindingPackage dto and listen to any widget changes
     */
    public void setProperty( JComponent component, Object data ) {
        if( isCompatible ( component ) ) {
            PropertySheetPanel sheet = (PropertySheetPanel) component;
            setPropertySheetContent( data, sheet );
        } else {
            log.error( "JPropertySheetPropertySetter Error: " + component.getName() + " is not a PropertySheetPanel" );
        }
    }

    public boolean isCompatible( JComponent component ) {
        return ( component instanceof PropertySheetPanel );
    }

    /**
     * Bind the bean properties of the given object to the JPropertySheet
     * 
     * This function also sets a hook to listen to any widget changes, which are written back to the object
     * 
     * @param theObject
     *                the bean whose properties are shown
     * @param sheet
     *                the JPropertySheetPanel to be updated
     */
    public static void setPropertySheetContent( Object theObject, final PropertySheetPanel sheet ) {
        /* if previous listener exists, disable it first */
        PropertyChangeListener listener = (PropertyChangeListener) sheet.getClientProperty( "listener" );
        // The previous listener is kept in the "listener" client property. Removing it first stops
        // sheet edits from being written to the previously shown bean.
        if( listener != null ) {
            sheet.removePropertySheetChangeListener( listener );
        }
        try {
            // theObject must not be null, since getClass would throw. Only IntrospectionException
            // is caught here.
            BeanInfo beanInfo = Introspector.getBeanInfo( theObject.getClass() );
            sheet.setMode( 1 );
            //The setProperties(p) call creates properties to be later filled in.setMode()
            //first designates how categories & props will be displayed, "VIEW_AS_CATEGORIES"
            PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
            // Filtering applies only when the "filtered" client property is "true", compared
            // case-insensitively.
            String filtered = (String) sheet.getClientProperty( "filtered" );
            if( filtered != null && filtered.equalsIgnoreCase( "true" ) ) {
                sheet.setProperties( getFilteredProperties( props ) );
            } else {
                sheet.setProperties( props );
            }

            // These are the Property objects the sheet built from the descriptors, and they are
            // read back here so they can be filled.
            Property[] properties = sheet.getProperties();

            int c = properties.length;
            for( int i = 0; i < c; i++ ) {
                // A property whose read fails is left unfilled. The remaining properties still
                // load.
                try {
                    properties[i].readFromObject( theObject );
                } catch( Exception doNothing ) {
                }
            }
            // The listener is attached only after all values are read, so loading the sheet cannot
            // write back to the object.
            setListener( theObject, sheet );

        } catch( IntrospectionException ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Filter out some properties
     */
    public static PropertyDescriptor[] getFilteredProperties( PropertyDescriptor[] origin ) {
        ArrayList props = new ArrayList();
        for( int i = 0; i < origin.length; i++ ) {
            PropertyDescriptor prop = origin[i];

            Method getter = prop.getReadMethod();
            Method setter = prop.getWriteMethod();

            // Keeps only visible, non-expert properties that have both a getter and a setter.
            // Read-only and write-only properties are dropped.
            if( (!prop.isHidden()) && (!prop.isExpert()) && setter != null && getter != null ) {

                props.add( prop );
            }
        }
        return (PropertyDescriptor[]) ( (PropertyDescriptor[]) props.toArray( new PropertyDescriptor[props.size()] ) );
    }

    /**
     * Write changes made in the sheet back to the object
     */
    public static void setListener( final Object theObject, PropertySheetPanel sheet ) {
        PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange( PropertyChangeEvent evt ) {
                // The event source is expected to be the edited Property.
                Property prop = (Property) evt.getSource();
                prop.writeToObject( theObject );
                // Components are repainted so the written value shows at once.
                if( theObject instanceof JComponent ) {
                    // force refresh
                    ( (JComponent) theObject ).repaint();
                }
            }
        };
        sheet.addPropertySheetChangeListener( listener );
        // Stored so that the next setPropertySheetContent call can remove it.
        sheet.putClientProperty( "listener", listener );
        sheet.repaint();
    }
}
