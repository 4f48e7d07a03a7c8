package org.milalix.databinding;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.framework.SwiXMLEngine;

/**
 * Observe dto object and set JRadioButton state
 *
 */
public class JRadioButtonPropertySetter extends AbstractPropertySetter {
	
	private static final Log log = LogFactory.getLog(JRadioButtonPropertySetter.class);
	
	/**
	 * Join button group if necessary, via attribute buttonGroup
	 */
	public void init(JComponent jc, SwiXMLEngine engine) {
	    if( isCompatible(jc) ) {
	        JRadioButton button = (JRadioButton)jc;
			// Buttons with the same buttonGroup id share one ButtonGroup, which makes them
			// mutually exclusive. The group is created on first use and kept in the engine's id
			// map.
			String buttonGroupId = (String)jc.getClientProperty("buttonGroup");
			if( buttonGroupId != null ) {
				//  Put new buttongroup in the global objects map
				ButtonGroup buttonGroup = (ButtonGroup)engine.getIdMap().get(buttonGroupId);
                if( buttonGroup == null ) {
					log.debug("create button group: "+buttonGroupId);
                    buttonGroup = new ButtonGroup();
                    engine.getIdMap().put(buttonGroupId, buttonGroup);
                }
                buttonGroup.add(button);
            }
	    }
	}
	
	/**
	 * Overridden in order to deselect the button when the default processing doesn't handle the null value
	 */	
	public boolean setNullProperty( JComponent jc, JXPathContext jxpathContext ) {
		// setProperty(null) runs only when the default processing did not handle null, and it
		// deselects the button. True is returned either way.
		if(!super.setNullProperty(jc, jxpathContext)) {
			setProperty(jc, null);		
		}
		return true;
	}

	public void setProperty(JComponent component, Object data) {
		if( isCompatible ( component ) ) {
		    JRadioButton button = (JRadioButton)component;
			// Null deselects the button. A Boolean follows its value. Any other non-null value
			// selects it.
			if( data == null ) {
				button.setSelected(false);
			} else if(data instanceof Boolean) {
			    boolean value = ((Boolean)data).booleanValue();
			    button.setSelected(value);
			} else {
			    button.setSelected(true);
			}
		}
	}
	public boolean isCompatible( JComponent component ) {
	    return (component instanceof JRadioButton);
	}
}
