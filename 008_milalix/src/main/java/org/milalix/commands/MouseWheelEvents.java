/*
 * Forwards wheel rotation on the parent component to one configured command. registerAsListener
 * adds this object as a MouseWheelListener of getParent(). mouseWheelMoved passes each event to
 * fireEvent with onWheelMoved, whether it is set or null.
 */
package org.milalix.commands;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MouseWheelEvents extends AbstractEvents implements
        MouseWheelListener {
    /**
     * Logger for this class
     */
    private static final Log log = LogFactory.getLog(MouseWheelEvents.class);

    private String onWheelMoved;

    public String getOnWheelMoved() {
        return onWheelMoved;
    }

    public void setOnWheelMoved(String onWheelMoved) {
        this.onWheelMoved = onWheelMoved;
    }

    /**
     * Direction and amount stay inside the event; both directions use the same command string.
     */
    public void mouseWheelMoved(MouseWheelEvent mouseWheelEvent) {
        log.debug("mouseWheelMoved()");
        fireEvent(onWheelMoved, mouseWheelEvent);
    }

    public void registerAsListener() {
        log.debug("register listener for MouseWheelEvent");
        getParent().addMouseWheelListener(this);
    }
}
