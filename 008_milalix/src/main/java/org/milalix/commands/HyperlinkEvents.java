/*
 * Forwards hyperlink activity of a JEditorPane parent to one configured command through fireEvent.
 * registerAsListener checks the parent's type before it subscribes. For any other parent it logs a
 * warning and adds no listener, so hyperlinkUpdate is then never called.
 */
package org.milalix.commands;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HyperlinkEvents extends AbstractEvents implements HyperlinkListener {
    /**
     * Logger for this class
     */
    private static final Log log = LogFactory.getLog(HyperlinkEvents.class);

    private String onHyperlinkUpdate;

    public String getOnHyperlinkUpdate() {
        return onHyperlinkUpdate;
    }

    public void setOnHyperlinkUpdate(String onHyperlinkUpdate) {
        this.onHyperlinkUpdate = onHyperlinkUpdate;
    }

    /**
     * Every update is passed on, whatever its event type, and onHyperlinkUpdate is used even while
     * it is null.
     */
    public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
        log.debug("hyperlinkUpdate()");
        fireEvent(onHyperlinkUpdate, hyperlinkEvent);
    }

    public void registerAsListener() {
        log.debug("register listener for HyperlinkEvents");
        if( getParent() instanceof JEditorPane ){
            JEditorPane parent = (JEditorPane) getParent();
            parent.addHyperlinkListener(this);
        } else {
            log.warn("You try to register HyperlinkEvents "+
                "on other componant that JEditorPane: "+
                getParent().getName()+"("+
                getParent().getClass().getName()+")");
        }
    }
}
