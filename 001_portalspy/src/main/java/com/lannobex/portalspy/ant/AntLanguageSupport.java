package com.lannobex.portalspy.ant;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.text.BadLocationException;

import org.fife.rsta.ac.LanguageSupport;
import org.fife.rsta.ac.xml.XmlLanguageSupport;
import org.fife.rsta.ac.xml.XmlParser;
import org.fife.rsta.ac.xml.tree.XmlTreeNode;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.parser.ParseResult;

/**
 * Language support for Ant build files (syntax style "text/ant"): XML parsing,
 * which feeds the AntOutlineTree, with syntax errors underlined in the editor.
 * Registered by class name with RSTA's LanguageSupportFactory.
 * The outline is the project with one leaf per target, named after the target
 * (AntOutlineTree runs the double-clicked leaf's name).
 */
public class AntLanguageSupport extends XmlLanguageSupport {

    public AntLanguageSupport() {
        setShowSyntaxErrors(true);
    }

    @Override
    public void install(RSyntaxTextArea textArea) {
        super.install(textArea);
        XmlParser xmlParser = getParser(textArea);
        AntParser parser = new AntParser(this);
        textArea.addParser(parser);
        textArea.removeParser(xmlParser);
        textArea.putClientProperty(LanguageSupport.PROPERTY_LANGUAGE_PARSER, parser);
    }

    /** Parses as XML; its tree is the Ant outline. */
    static class AntParser extends XmlParser {

        private final PropertyChangeSupport support = new PropertyChangeSupport(this);
        private XmlTreeNode outline;

        AntParser(XmlLanguageSupport xls) {
            super(xls);
        }

        @Override
        public void addPropertyChangeListener(String prop, PropertyChangeListener l) {
            support.addPropertyChangeListener(prop, l);
        }

        @Override
        public void removePropertyChangeListener(String prop, PropertyChangeListener l) {
            support.removePropertyChangeListener(prop, l);
        }

        @Override
        public XmlTreeNode getAst() {
            return outline;
        }

        @Override
        public ParseResult parse(RSyntaxDocument doc, String style) {
            ParseResult result = super.parse(doc, style);
            outline = outline(super.getAst(), doc);
            // no old value: tree nodes of the same name are equal, and the outline is new each time
            support.firePropertyChange(PROPERTY_AST, null, outline);
            return result;
        }

        private static XmlTreeNode outline(XmlTreeNode xmlRoot, RSyntaxDocument doc) {
            XmlTreeNode root = new XmlTreeNode("Root");
            if (xmlRoot == null) {
                return root;
            }
            xmlRoot.refresh(); // the parser's nodes show their children once refreshed
            if (xmlRoot.getChildCount() == 0) {
                return root;
            }
            XmlTreeNode project = (XmlTreeNode) xmlRoot.getChildAt(0);
            XmlTreeNode projectNode = copy(project, project.getElement(), doc);
            root.add(projectNode);
            for (int i = 0; i < project.getChildCount(); i++) {
                XmlTreeNode child = (XmlTreeNode) project.getChildAt(i);
                String main = child.getMainAttr();
                if ("target".equals(child.getElement()) && main != null) {
                    // XmlParser's main attribute reads "<attribute>=<value>"
                    projectNode.add(copy(child, main.substring(main.indexOf('=') + 1), doc));
                }
            }
            return root;
        }

        private static XmlTreeNode copy(XmlTreeNode node, String name, RSyntaxDocument doc) {
            XmlTreeNode retval = new XmlTreeNode(name);
            try {
                retval.setStartOffset(doc.createPosition(node.getStartOffset()));
                retval.setEndOffset(doc.createPosition(node.getEndOffset()));
            } catch (BadLocationException e) {
                // no offsets: the node just doesn't select text
            }
            return retval;
        }
    }
}
