package org.milalix.framework;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JFrame;

import org.milalix.model.Context;

/**
 * A top-level window described by a SwiXML document (root frame or
 * dialog; any other root is put in a JFrame).
 */
public class IndependentFrame extends AbstractFrame {

    private Window frame;

    public IndependentFrame(String name, Context parent) {
        super(name, parent);
    }

    /**
     * Renders the frame XML, a classpath resource.
     */
    public void render(String resource) throws Exception {
        setFrame(getXmlEngine().render(resource));
    }

    public void render(org.jdom.Document doc) throws Exception {
        setFrame(getXmlEngine().render(doc));
    }

    private void setFrame(Container root) {
        if (root instanceof Window) {
            frame = (Window) root;
        } else {
            JFrame f = new JFrame(getName());
            f.setContentPane(root);
            f.pack();
            frame = f;
        }
    }

    public Window getFrame() {
        return frame;
    }
}
