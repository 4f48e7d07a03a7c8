/*
 * Translates mouse button and hover events on the parent component into configured commands, with
 * a separate command for double clicks. registerAsListener adds this object as a MouseListener of
 * getParent(). Each callback then hands its event to fireEvent with its own command, and only
 * mouseClicked chooses between two commands.
 */
package org.milalix.commands;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MouseEvents extends AbstractEvents implements MouseListener {
    /**
     * Logger for this class
     */
    private static final Log log = LogFactory.getLog(MouseEvents.class);
    
    private String onClicked;

    private String onEntered;

    private String onExited;

    private String onPressed;

    private String onReleased;

    /**
     * Command for a click whose click count is exactly 2; while it is null, double clicks fall
     * through to onClicked.
     */
    private String onDblClicked;

    public String getOnClicked() {
        return onClicked;
    }

    public void setOnClicked(String onClicked) {
        this.onClicked = onClicked;
    }

    public String getOnEntered() {
        return onEntered;
    }

    public void setOnEntered(String onEntered) {
        this.onEntered = onEntered;
    }

    public String getOnExited() {
        return onExited;
    }

    public void setOnExited(String onExited) {
        this.onExited = onExited;
    }

    public String getOnPressed() {
        return onPressed;
    }

    public void setOnPressed(String onPressed) {
        this.onPressed = onPressed;
    }

    public String getOnReleased() {
        return onReleased;
    }

    public void setOnReleased(String onReleased) {
        this.onReleased = onReleased;
    }

    public void mouseReleased(MouseEvent e) {
        log.debug("mouseReleased()");
        fireEvent(onReleased, e);
    }
    
    public void mousePressed(MouseEvent e) {
        log.debug("mousePresseds()");
        fireEvent(onPressed, e);
    }

    public void mouseExited(MouseEvent e) {
        log.debug("mouseExited()");
        fireEvent(onExited, e);
    }

    public void mouseEntered(MouseEvent e) {
        log.debug("mouseEntered()");
        fireEvent(onEntered, e);
    }

    /**
     * For example, a double click delivers two events, with count 1 and then count 2. With
     * onDblClicked set, the first event runs onClicked and the second runs onDblClicked, so both
     * commands execute. The third event of a triple click has count 3 and goes back to onClicked.
     */
    public void mouseClicked(MouseEvent e) {
        if( onDblClicked != null && e.getClickCount()==2 ){
            log.debug("mouseClicked() - double click");
            fireEvent(onDblClicked, e);
        }else{
            log.debug("mouseClicked()");
            fireEvent(onClicked, e);
        }
    }

    public String getOnDblClicked() {
        return onDblClicked;
    }

    public void setOnDblClicked(String onDblClicked) {
        this.onDblClicked = onDblClicked;
    }

    public void registerAsListener() {
        log.debug("register listener for MouseEvents");
        getParent().addMouseListener(this);
    }
}
