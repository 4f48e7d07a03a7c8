package org.fife.rsta.ac.xml.tree;

import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.fife.rsta.ac.xml.XmlParser;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Glue for RSTALanguageSupport 3.4.1 (not part of it): opens XmlOutlineTree's private parser, listener,
 * checkForXmlParsing() and update(XmlTreeNode) to subclasses (AntOutlineTree), which were written against a
 * version with these members accessible. They are reached by reflection; {@code parser} is kept equal to
 * XmlOutlineTree's own around the subclass's checkForXmlParsing(), which runs whenever a text area is listened to.
 */
public class OpenXmlOutlineTree extends XmlOutlineTree {

    protected XmlParser parser;
    protected PropertyChangeListener listener;

    public OpenXmlOutlineTree(boolean sorted) {
        super(sorted);
        listener = (PropertyChangeListener) field("listener", false, null);
    }

    @Override
    public void listenTo(RSyntaxTextArea textArea) {
        super.listenTo(textArea);
        if (this.textArea != null) {
            parser = (XmlParser) field("parser", false, null);
            checkForXmlParsing();
            field("parser", true, parser);
        }
    }

    /** Looks up the text area's XML parser and shows its tree (XmlOutlineTree's own lookup, for "text/xml"). */
    protected void checkForXmlParsing() {
        invoke("checkForXmlParsing", new Class<?>[0]);
    }

    protected void update(XmlTreeNode root) {
        invoke("update", new Class<?>[] { XmlTreeNode.class }, root);
    }

    private Object field(String name, boolean write, Object value) {
        try {
            Field f = XmlOutlineTree.class.getDeclaredField(name);
            f.setAccessible(true);
            if (write) {
                f.set(this, value);
            }
            return f.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("XmlOutlineTree." + name + " is not reachable", e);
        }
    }

    private void invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method m = XmlOutlineTree.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(this, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("XmlOutlineTree." + name + "() is not reachable", e);
        }
    }
}
