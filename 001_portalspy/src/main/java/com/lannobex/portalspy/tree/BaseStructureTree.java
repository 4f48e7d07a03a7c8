/*
 * Shows an outline tree for the language of the code editor carried by a code-change bus event.
 * The panel registers itself on the bus in its constructor and asks for only code-change events,
 * delivered on the event dispatch thread. For each event it finds the nearest enclosing tabbed
 * pane, enables or disables its "Structure" tab by whether the editor type is supported, and moves
 * the selection off that tab if it became disabled. For a supported type, the matching tree is
 * attached to the editor and its card is shown; otherwise an empty card is shown.
 */
package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.ant.AntOutlineTree;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.ui.CodeEditor;

import java.awt.CardLayout;
import java.awt.Container;
import java.util.EnumSet;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fife.rsta.ac.java.tree.JavaOutlineTree;
import org.fife.rsta.ac.js.tree.JavaScriptOutlineTree;
import org.fife.rsta.ac.xml.tree.XmlOutlineTree;

/**
 * Base implementation of code structure tree
 */
public abstract class BaseStructureTree extends JPanel implements BusListener {

    /**
     * Key under which a code-change event carries its CodeEditor; handleEvent ignores events with
     * nothing under this key.
     */
    public static final String CODE_CHANGE_KEY = "codeChange";
    private static final Log LOG = LogFactory.getLog(BaseStructureTree.class);
    private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS = 
            EnumSet.of(BusEvent.Type.CODE_CHANGE);
    /**
     * Must match the cards added in the constructor and the switch in handleEvent, because
     * cards.show with a name that has no card leaves the previous card visible.
     */
    private static final EnumSet<CodeEditor.Type> SUPPORTED_TYPES = 
            EnumSet.of(CodeEditor.Type.JAVA, CodeEditor.Type.JS, CodeEditor.Type.XML, CodeEditor.Type.ANT);
    private static final String BLANK = "blank";

    private CardLayout cards;
    private JavaOutlineTree javaTree = new JavaOutlineTree();
    private JavaScriptOutlineTree jsTree = new JavaScriptOutlineTree();
    private XmlOutlineTree xmlTree = new XmlOutlineTree();
    private AntOutlineTree antTree = new AntOutlineTree();

    public BaseStructureTree() {
        super(new CardLayout());
        // The layout passed to super is kept so cards can later be switched by name.
        cards = (CardLayout)getLayout();

        // Add the outline trees
        add(javaTree, CodeEditor.Type.JAVA.name());
        // Each card is named by the enum name, which is the same string handleEvent passes to
        // cards.show.
        add(jsTree, CodeEditor.Type.JS.name());
        add(xmlTree, CodeEditor.Type.XML.name());
        add(antTree, CodeEditor.Type.ANT.name());
        // Empty card shown whenever the editor type is not in SUPPORTED_TYPES.
        add(new JPanel(), BLANK);
        
        // Listen for change code events
        Bus.getInstance().addListener(this);
    }

    @Override
    public EnumSet<BusEvent.Type> listenForEvents() {
        return SUPPORTED_EVENTS;
    }

    @Override
    public boolean listenOnEDT() {
        // handleEvent changes Swing components, so it asks for delivery on the event dispatch
        // thread.
        return true;
    }

    @Override
    public void handleEvent(BusEvent event) {
        CodeEditor editor = (CodeEditor)event.getArg(CODE_CHANGE_KEY);
        if (editor != null) {
            boolean supportedType = SUPPORTED_TYPES.contains(editor.getType());

            // Find the enclosing tabbed pane
            Container ancestor = getParent();
            while (ancestor != null) {
                if (ancestor instanceof JTabbedPane) {
                    // Our tabbed code pane
                    JTabbedPane tabs = (JTabbedPane)ancestor;

                    // Default to index 1 if no "Structure" tab is found
                    int structureTab = 1;
                    // With tab titles "Files" and "Structure", the loop finds index 1; if no tab
                    // has that title, index 1 is used anyway.
                    for (int i = 0; i < tabs.getTabCount(); ++i) {
                        if ("Structure".equals(tabs.getTitleAt(i))) {
                            structureTab = i;
                            break;
                        }
                    }

                    // Enable/disable tab according to code type
                    tabs.setEnabledAt(structureTab, supportedType);

                    // Deselect tab if being disabled
                    if (!tabs.isEnabledAt(tabs.getSelectedIndex())) {
                        // Find an enabled tab
                        for (int i = 0; i < tabs.getTabCount(); ++i) {
                            // Selects the first enabled tab, so a disabled Structure tab never
                            // stays selected.
                            if (tabs.isEnabledAt(i)) {
                                tabs.setSelectedIndex(i);
                                break;
                            }
                        }
                    }
                    // Only the nearest enclosing tabbed pane is changed; outer tabbed panes are
                    // left alone.
                    break;
                }
                ancestor = ancestor.getParent();
            }
            if (supportedType) {
                CodeEditor.Type type = editor.getType();
                // Attach the matching outline tree to the editor
                switch (type) {
                    case JAVA:
                        javaTree.listenTo(editor);
                        break;
                    case JS:
                        jsTree.listenTo(editor);
                        break;
                    case ANT:
                        antTree.listenTo(editor);
                        break;
                    case XML:
                        xmlTree.listenTo(editor);
                        break;
                }
                updateUI();
                cards.show(this, type.name());
                // Gives focus back to the editor after the card switch.
                editor.requestFocus();
            } else {
                cards.show(this, BLANK);
            }
        }
    }

}
