package org.milalix.events;

import javax.swing.SwingUtilities;

import org.milalix.framework.AbstractFrame;
import org.milalix.framework.AbstractSwiXComponent;

/**
 * Bridge from a model listener to frame commands. The tag names its source
 * model with the bind attribute (or a script calls setSource); each
 * attribute named like a ModelEvent (e.g. onPriceChanged="...") holds the
 * command run when that event comes, on the Swing thread, with the event as
 * argument.
 */
public abstract class AbstractModelEvents extends AbstractSwiXComponent {

    private Object source;

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        if (this.source == source) {
            return;
        }
        if (this.source != null) {
            unregisterAsListener();
        }
        this.source = source;
        if (source != null) {
            registerAsListener();
        }
    }

    public abstract void registerAsListener();

    public abstract void unregisterAsListener();

    public void fireOnEvent(final ModelEvent event) {
        final String command = (String) getClientProperty(event.getName());
        final AbstractFrame frame = getParentFrame();
        if (command == null || frame == null) {
            return;
        }
        Runnable run = new Runnable() {
            public void run() {
                frame.executeCommand(AbstractModelEvents.this, command, event);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            run.run();
        } else {
            SwingUtilities.invokeLater(run);
        }
    }
}
