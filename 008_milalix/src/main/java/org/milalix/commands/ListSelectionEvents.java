/*
 * Forwards list selection changes of the parent component to one configured command.
 * registerAsListener finds addListSelectionListener on the parent by reflection. Because of this,
 * any component class with that public method can be used, not only JList.
 */
package org.milalix.commands;

import java.awt.Container;
import java.lang.reflect.Method;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListSelectionEvents extends AbstractEvents implements ListSelectionListener {
    /**
     * Logger for this class
     */
    private static Log log = LogFactory.getLog(ListSelectionEvents.class);

    protected String onValueChanged = null;

    public String getOnValueChanged() {
        return onValueChanged;
    }

    public void setOnValueChanged(String onValueChanged) {
        this.onValueChanged = onValueChanged;
    }

    public void valueChanged(ListSelectionEvent e) {
        log.debug("valueChanged()");
        fireEvent(getOnValueChanged(), e);
    }

    public void registerAsListener() {
        log.debug("register listener for ListSelectionEvents");
        Container parent = getParent();
        try {
            // getMethod needs a public method taking exactly a ListSelectionListener. If the
            // method is missing, or invoking it throws, the catch logs a warning and this object
            // stays unregistered.
            Method m = parent.getClass().getMethod("addListSelectionListener",
                new Class[] { ListSelectionListener.class });
            m.invoke(parent, new Object[] { this });
        } catch (Exception eee) {
            log.warn("You try to register ListSelectionEvents "+
                "on other componant that JList: "+
                getParent().getName()+"("+
                getParent().getClass().getName()+")");
        }
    }
}
