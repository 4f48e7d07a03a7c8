package com.lannobex.portalspy.browser;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javafx.embed.swing.JFXPanel;

/**
 * JFXPanel subclass that forwards some events up to the parent container.
 */
class BrowserFXPanel extends JFXPanel {

    private TabForker forker;

    /**
     * Init a new BrowserFXPanel.
     *
     * @param forker A tab forker
     */
    BrowserFXPanel(TabForker forker) {
        this.forker = forker;
    }

    /**
     * Override to forward mouse wheel events from the JFXPanel to the parent
     * of its parent container, if there is one, by posting a copy of the event
     * with that container as its source.
     */
    @Override
    protected void processMouseWheelEvent(MouseWheelEvent mwe) {
        Container c = getParent();
        if(c != null) {
            c = c.getParent();
            if(c != null) {
                // The copy takes the grandparent as its source so an enclosing container scrolls.
                // Its x and y are copied unchanged, so they stay relative to this panel.
                MouseWheelEvent event = new MouseWheelEvent(c,
                    mwe.getID(), mwe.getWhen(), mwe.getModifiers(),
                    mwe.getX(), mwe.getY(),
                    mwe.getClickCount(), mwe.isPopupTrigger(), mwe.getScrollType(),
                    mwe.getScrollAmount(), mwe.getWheelRotation());
                
                // The original is consumed before the copy is posted so this panel does not also
                // handle it.
                mwe.consume();
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
            } else {
                // Without a grandparent the event is only logged and goes no further.
                System.err.println("no parent container: "+mwe);
            }
        } else {
            super.processMouseEvent(mwe);
        }
    }

    /**
     * Override to handle ctrl-click and other mouse events where appropriate.
     * @param mouseEvent The mouse event to process.
     */
    @Override
    protected void processMouseEvent(MouseEvent mouseEvent) {
        // Only presses count, and presses that are popup triggers are ignored. Meta counts as Ctrl
        // so Command-click works on macOS.
        boolean ctrlClick = mouseEvent.getID() == MouseEvent.MOUSE_PRESSED &&
            !mouseEvent.isPopupTrigger() && (mouseEvent.isControlDown() || mouseEvent.isMetaDown());
        if (ctrlClick) {
            // The click is consumed so the embedded page never sees the click that opened the tab.
            mouseEvent.consume();
            forker.forkTab(true);
        }
        else {
            super.processMouseEvent(mouseEvent);
        }
    }

    /**
     * Override to handle ctrl-T and other key presses where appropriate.
     * @param keyEvent The key event to process.
     */
    @Override
    protected void processKeyEvent(KeyEvent keyEvent) {
        // Meta-T is accepted alongside Ctrl-T so Command-T works on macOS.
        boolean ctrlT = keyEvent.getID() == KeyEvent.KEY_PRESSED &&
            keyEvent.getKeyCode() == KeyEvent.VK_T && (keyEvent.isControlDown() || keyEvent.isMetaDown());
        if (ctrlT) {
            forker.forkTab(false);
            keyEvent.consume();
        }
        else {
            super.processKeyEvent(keyEvent);
        }
    }

}
