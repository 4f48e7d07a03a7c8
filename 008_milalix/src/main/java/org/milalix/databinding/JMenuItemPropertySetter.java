package org.milalix.databinding;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Observe JMenuItem and disable the menu if necessary
 * 
 */
public class JMenuItemPropertySetter extends AbstractPropertySetter {
    private static Log log = LogFactory.getLog( JMenuItemPropertySetter.class );

    /**
     * Overridden in order to disable the menu item when the default processing doesn't handle the null value
     */
    public boolean setNullProperty( JComponent jc, JXPathContext jxpathContext ) {
        // setProperty(null) runs only when the default processing did not handle null, and it
        // disables the item. True is returned either way.
        if( !super.setNullProperty( jc, jxpathContext ) ) {
            setProperty( jc, null );
        }
        return true;
    }

    /**
     * Observer pattern to disable button Boolean: readonly property Collections: disable button if empty
     */
    public void setProperty( JComponent component, Object data ) {
        if( isCompatible ( component ) ) {
            JMenuItem menuItem = (JMenuItem) component;
            // Null disables the item. A Boolean follows its value. An array enables it only when
            // non-empty, so length 0 disables. Any other object enables it.
            if( data == null ) {
                menuItem.setEnabled( false );
            } else if( data instanceof Boolean ) {
                menuItem.setEnabled( Boolean.TRUE.equals( data ) );
            } else if( data instanceof Object[] ) {
                menuItem.setEnabled( ( (Object[]) data ).length > 0 );
            } else {
                menuItem.setEnabled( true );
            }
        } else {
            log.error( "JMenuItemPropertySetter Error: " + component.getName() + " is not a JMenuItem" );
        }
    }

    public boolean isCompatible( JComponent jc ) {
        return ( jc instanceof JMenuItem );
    }
}
