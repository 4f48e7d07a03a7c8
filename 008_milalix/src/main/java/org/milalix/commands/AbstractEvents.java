package org.milalix.commands;

import java.util.EventObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.framework.AbstractFrame;
import org.milalix.framework.AbstractSwiXComponent;

/**
 * Invisible child tag that listens to its parent widget and runs its on...
 * commands through the frame, with the event as argument.
 */
public abstract class AbstractEvents extends AbstractSwiXComponent {

    private static final Log log = LogFactory.getLog(AbstractEvents.class);

    /**
     * Adds this object as listener to the parent widget; called by the
     * engine once the tag is attached.
     */
    public abstract void registerAsListener();

    public void fireEvent(String command, EventObject evt) {
        if (command == null || command.trim().length() == 0) {
            return;
        }
        AbstractFrame frame = getParentFrame();
        if (frame == null) {
            log.warn("no frame to run " + command);
            return;
        }
        frame.executeCommand(this, command, evt);
    }
}
