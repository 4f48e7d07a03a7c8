/*
 * Passes mouse movement over the parent component to two configured commands, one for moves with
 * no button held and one for drags. registerAsListener adds this object as a MouseMotionListener
 * of getParent().
 */
package org.milalix.commands;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MouseMotionEvents extends AbstractEvents implements
        MouseMotionListener {
    /**
     * Logger for this class
     */
    private static final Log log = LogFactory.getLog(MouseMotionEvents.class);
    
    private String onDragged;

    private String onMoved;

    public String getOnDragged() {
        return onDragged;
    }

    public void setOnDragged(String onDragged) {
        this.onDragged = onDragged;
    }

    public String getOnMoved() {
        return onMoved;
    }

    public void setOnMoved(String onMoved) {
        this.onMoved = onMoved;
    }

    public void mouseMoved(MouseEvent mouseEvent) {
        log.debug("mouseMoved()");
        fireEvent(onMoved, mouseEvent);
    }

    /**
     * Drag events keep arriving while a button is held, even after the pointer leaves the
     * component. Each one reaches fireEvent, so onDragged can run many times in one gesture.
     */
    public void mouseDragged(MouseEvent mouseEvent) {
        log.debug("mouseDragged()");
        fireEvent(onDragged, mouseEvent);
    }

    public void registerAsListener() {
        log.debug("register listener for MouseMotionEvents");
        getParent().addMouseMotionListener(this);
    }
}
