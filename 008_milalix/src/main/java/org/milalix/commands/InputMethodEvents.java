/*
 * Routes input method notifications of the parent component to two configured command strings.
 * registerAsListener adds this object as an InputMethodListener of getParent() without any type
 * check. After that, inputMethodTextChanged and caretPositionChanged each hand their event to
 * fireEvent with their own command.
 */
package org.milalix.commands;

import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InputMethodEvents extends AbstractEvents implements InputMethodListener {
    /**
     * Logger for this class
     */
    private static final Log log = LogFactory.getLog(InputMethodEvents.class);

    private String onCaretPositionChanged;

    private String onInputMethodTextChanged;

    public String getOnCaretPositionChanged() {
        return onCaretPositionChanged;
    }

    public void setOnCaretPositionChanged(String onCaretPositionChanged) {
        this.onCaretPositionChanged = onCaretPositionChanged;
    }

    public String getOnInputMethodTextChanged() {
        return onInputMethodTextChanged;
    }

    public void setOnInputMethodTextChanged(String onInputMethodTextChanged) {
        this.onInputMethodTextChanged = onInputMethodTextChanged;
    }

    /**
     * The event is forwarded even when onInputMethodTextChanged is null, so fireEvent decides what
     * an unset command means.
     */
    public void inputMethodTextChanged(InputMethodEvent inputMethodEvent) {
        log.debug("inputMethodTextChanged()");
        fireEvent(onInputMethodTextChanged, inputMethodEvent);
    }

    public void caretPositionChanged(InputMethodEvent inputMethodEvent) {
        log.debug("caretPositionChanged()");
        fireEvent(onCaretPositionChanged, inputMethodEvent);
    }

    public void registerAsListener() {
         log.debug("register listener for InputMethodEvents");
        getParent().addInputMethodListener(this);
    }
}
