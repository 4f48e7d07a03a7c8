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
     * Renders the document (a classpath resource or a jdom Document).
     */
    public void render(Object xml) throws Exception {
        Container root = (xml instanceof org.jdom.Document)
            ? getXmlEngine().render((org.jdom.Document) xml)
            : getXmlEngine().render((String) xml);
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
