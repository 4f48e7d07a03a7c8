/*
 * Connects item state changes of an ItemSelectable parent to one configured command.
 * registerAsListener subscribes only when the parent implements ItemSelectable and otherwise logs
 * a warning. itemStateChanged then forwards each event to fireEvent with onStateChanged.
 */
package org.milalix.commands;

import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ItemEvents extends AbstractEvents implements ItemListener {
    /**
     * Logger for this class
     */
    private static final Log log = LogFactory.getLog(ItemEvents.class);

    /** Execute this command on state change */
    private String onStateChanged;

    public String getOnStateChanged() {
        return onStateChanged;
    }

    public void setOnStateChanged(String onStateChanged) {
        this.onStateChanged = onStateChanged;
    }

    /**
     * Both selection and deselection arrive here. For example, switching a JComboBox from one
     * entry to another delivers DESELECTED for the old item and SELECTED for the new one, so the
     * command runs twice.
     */
    public void itemStateChanged(ItemEvent itemEvent) {
        log.debug("itemStateChanged()");
        fireEvent(onStateChanged, itemEvent);
    }

    public void registerAsListener() {
        log.debug("register listener for ItemEvents");
        if( getParent() instanceof ItemSelectable ){
            ItemSelectable parent = (ItemSelectable) getParent();
            parent.addItemListener(this);
        } else {
            log.warn("You try to register ItemEvents "+
                "on other componant that ItemSelectable: "+
                getParent().getName()+"("+
                getParent().getClass().getName()+")");
        }
    }
}
