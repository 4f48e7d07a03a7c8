/*
 * Maps key presses, releases and typed characters on the parent component to configured commands.
 * setFilter can limit pressed and released handling to one virtual key code, while keyTyped
 * ignores that filter. setConsume decides whether handled events are marked consumed.
 */
package org.milalix.commands;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeyEvents extends AbstractEvents implements KeyListener {
    /**
     * Logger for this class
     */
    private static final Log log = LogFactory.getLog(KeyEvents.class);

    private String onPressed;

    private String onReleased;

    private String onTyped;

    /**
     * Holds the virtual key code set by setFilter; 0 means no filter, so every key passes
     * keyPressed and keyReleased.
     */
    private int vk;
    
    private boolean consumeEnabled;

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

    public String getOnTyped() {
        return onTyped;
    }

    public void setOnTyped(String onTyped) {
        this.onTyped = onTyped;
    }

    public void keyTyped(KeyEvent keyEvent) {
        log.debug("keyTyped()");
        fireEvent(onTyped, keyEvent);
        if( consumeEnabled ){
            keyEvent.consume();
        }
    }

    public void keyReleased(KeyEvent keyEvent) {
        log.debug("keyReleased()");
        // For example, after setFilter("VK_ENTER") only Enter releases fire onReleased and may be
        // consumed; all other keys pass through untouched.
        if( vk == 0 || vk == keyEvent.getKeyCode() ){
            fireEvent(onReleased, keyEvent);
            if( consumeEnabled ){
                keyEvent.consume();
            }
        }
    }

    public void keyPressed(KeyEvent keyEvent) {
        log.debug("keyPressed()");
        if( vk == 0 || vk == keyEvent.getKeyCode() ){
            fireEvent(onPressed, keyEvent);
            if( consumeEnabled ){
                keyEvent.consume();
            }
        }
    }

    public void registerAsListener() {
        log.debug("register listener for KeyEvents");
        getParent().addKeyListener(this);
    }

    /**
     * Reads a public static field of KeyEvent by its exact name through reflection and stores its
     * int value. An unknown name, or a null filter, is logged and resets vk to 0, which means all
     * keys.
     */
    public void setFilter( String filter ){
        try {
            Class type = KeyEvent.class;
            Field field = type.getField(filter);
            vk = field.getInt(null);
        } catch (Exception ex) {
            log.error("setFilter() runs into", ex);
            vk=0;
        }
    }
    
    /**
     * Boolean.valueOf is true only for "true", ignoring case; any other text, including null,
     * turns consumption off.
     */
    public void setConsume(String consume){
        consumeEnabled = Boolean.valueOf(consume).booleanValue();
    }
}
