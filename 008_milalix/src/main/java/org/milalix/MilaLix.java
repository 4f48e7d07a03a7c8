package org.milalix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.milalix.databinding.*;
import org.milalix.framework.AbstractFrame;
import org.milalix.framework.IndependentFrame;
import org.milalix.script.BeanShellScripting;
import org.milalix.script.ScriptException;
import org.milalix.script.ScriptManager;
import org.milalix.script.Scripting;
import org.swixml.Converter;
import org.swixml.ConverterLibrary;
import org.swixml.SwingTagLibrary;
import org.swixml.converters.PrimitiveConverter;

/**
 * Starts a MilaLix application from an init XML on the classpath.
 *
 * <pre>
 * &lt;milalix&gt;
 *   &lt;script engine="org.milalix.script.BeanShellScripting"&gt;   (or GroovyScripting; default BeanShell)
 *     &lt;eval&gt;import javax.swing.*;&lt;/eval&gt;                       declarations, run first in every interpreter
 *     &lt;library resource="app/functions.bsh"/&gt;                  functions, from the classpath ...
 *     &lt;library&gt;int twice(int i) { return 2 * i; }&lt;/library&gt;   ... or inline
 *   &lt;/script&gt;
 *   &lt;tag name="ResourcePane" class="com.example.ResourcePane"/&gt;  custom SwiXML tag
 *   &lt;converter class="com.example.WizardConverter"/&gt;            a org.swixml.Converter
 *   &lt;constants class="com.example.Constants"/&gt;                 constants usable as attribute values
 *   &lt;setter class="com.example.LinkButtonSetter"/&gt;             PropertySetter; first compatible wins,
 *                                                            the built-in setters come after these
 *   &lt;command name="nolicense"&gt;showLicense()&lt;/command&gt;          named command (script)
 *   &lt;frame name="main" resource="app/main.xml" visible="false"/&gt;   opened at launch
 *   &lt;frame name="about" open="false"&gt;&lt;dialog&gt;...&lt;/dialog&gt;&lt;/frame&gt;   inline SwiXML, opened by openFrame
 *   &lt;start frame="main"&gt;Launcher.setMainFrame(frame);&lt;/start&gt;   run once all frames are open
 * &lt;/milalix&gt;
 * </pre>
 *
 * Frame XML is plain SwiXML 1.5 (root frame or dialog), plus:
 * <ul>
 * <li>each frame has its own interpreter; a command is a named command, the id of a
 * GenericAction/ThreadAction tag, or a script snippet; scripts see the widgets by id and
 * the variables frame, context, caller, arg;</li>
 * <li>actionCommand="cmd" on a button/menu item runs cmd when pressed;</li>
 * <li>*Events child tags (MouseEvents onClicked="cmd" ...) run commands with the event as arg;</li>
 * <li>bind="xpath" binds a widget to the data of the frame context (JXPath on its map,
 * e.g. bind="customer/name"); frame.refreshView(id) re-binds the subtree of id, or the
 * widgets with group="id";</li>
 * <li>progress="true" marks the widgets that get frame.setProgress... / setInfoText;</li>
 * <li>WizardPanel onChange="cmd" around a tabbedpane: cmd returns the tab to go to, -1 to stay.</li>
 * </ul>
 * A frame named like a context of the ContextBinder starts with that context's data.
 */
public class MilaLix {

    private static final Log LOG = LogFactory.getLog(MilaLix.class);

    private static final Class[] TAGS = {
        org.milalix.commands.GenericAction.class, org.milalix.framework.action.ThreadAction.class,
        org.milalix.commands.FocusEvents.class, org.milalix.commands.HyperlinkEvents.class,
        org.milalix.commands.InputMethodEvents.class, org.milalix.commands.ItemEvents.class,
        org.milalix.commands.KeyEvents.class, org.milalix.commands.ListSelectionEvents.class,
        org.milalix.commands.MouseEvents.class, org.milalix.commands.MouseMotionEvents.class,
        org.milalix.commands.MouseWheelEvents.class, org.milalix.commands.TableEvents.class,
        JListModel.class, JTableModel.class, JTableColumnModel.class,
        org.milalix.util.wizards.WizardPanel.class, org.milalix.widget.FadeLabel.class,
        org.milalix.widget.MemoryStatus.class, org.milalix.util.JPropertyEditor.class };

    private static final Class[] SETTERS = {
        JTextPropertySetter.class, JListModelPropertySetter.class, JListPropertySetter.class,
        JTableModelPropertySetter.class, JTablePropertySetter.class, JMenuItemPropertySetter.class,
        JRadioButtonPropertySetter.class, JProgressBarPropertySetter.class,
        JPropertyEditorPropertySetter.class, JPropertySheetPropertySetter.class };

    private static ScriptManager scriptManager;
    private static List libraries = new ArrayList();
    private static List setters = new ArrayList();
    private static Map commands = new HashMap();
    private static Map frameDefs = new LinkedHashMap();
    private static Map frames = new HashMap();

    /**
     * Reads the init XML, registers what it names and opens its frames.
     */
    public static void launch(String resource) {
        try {
            InputStream in = MilaLix.class.getClassLoader().getResourceAsStream(resource);
            if (in == null) {
                throw new IllegalArgumentException("init XML not found: " + resource);
            }
            Element root = new SAXBuilder().build(in).getRootElement();
            configure(root);
            IndependentFrame first = null;
            for (Iterator i = frameDefs.values().iterator(); i.hasNext();) {
                Element def = (Element) i.next();
                if (!"false".equals(def.getAttributeValue("open"))) {
                    IndependentFrame f = openFrame(def.getAttributeValue("name"), null);
                    first = (first == null) ? f : first;
                }
            }
            for (Iterator i = root.getChildren("start").iterator(); i.hasNext();) {
                Element start = (Element) i.next();
                String name = start.getAttributeValue("frame");
                AbstractFrame f = (name == null) ? first : getFrame(name);
                f.executeCommand(MilaLix.class, start.getText());
            }
        } catch (Exception e) {
            LOG.error("Cannot launch " + resource, e);
        }
    }

    private static void configure(Element root) throws Exception {
        scriptManager = new ScriptManager();
        scriptManager.setScriptEngine(BeanShellScripting.class.getName());
        libraries = new ArrayList();
        setters = new ArrayList();
        commands = new HashMap();
        frameDefs = new LinkedHashMap();
        frames = new HashMap();
        for (int i = 0; i < TAGS.length; i++) {
            SwingTagLibrary.getInstance().registerTag(TAGS[i].getSimpleName(), TAGS[i]);
        }
        for (Iterator i = root.getChildren().iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            String name = e.getName();
            String cls = e.getAttributeValue("class");
            if ("script".equals(name)) {
                if (e.getAttributeValue("engine") != null) {
                    scriptManager.setScriptEngine(e.getAttributeValue("engine"));
                }
                ArrayList evals = new ArrayList();
                for (Iterator j = e.getChildren("eval").iterator(); j.hasNext();) {
                    evals.add(((Element) j.next()).getText());
                }
                scriptManager.setEvals(evals);
                libraries.addAll(e.getChildren("library"));
            } else if ("tag".equals(name)) {
                SwingTagLibrary.getInstance().registerTag(e.getAttributeValue("name"), Class.forName(cls));
            } else if ("converter".equals(name)) {
                Converter converter = (Converter) Class.forName(cls).newInstance();
                ConverterLibrary.getInstance().register(converter.convertsTo(), converter);
            } else if ("constants".equals(name)) {
                PrimitiveConverter.addConstantProvider(Class.forName(cls));
            } else if ("setter".equals(name)) {
                setters.add(Class.forName(cls).newInstance());
            } else if ("command".equals(name)) {
                commands.put(e.getAttributeValue("name"), e.getText());
            } else if ("frame".equals(name)) {
                frameDefs.put(e.getAttributeValue("name"), e);
            }
        }
        for (int i = 0; i < SETTERS.length; i++) {
            setters.add(SETTERS[i].newInstance());
        }
    }

    /**
     * Opens a frame declared in the init XML.
     * @param parent the frame opening it (its context becomes the parent
     * context), or null
     */
    public static IndependentFrame openFrame(String name, AbstractFrame parent) throws Exception {
        Element def = (Element) frameDefs.get(name);
        if (def == null) {
            throw new IllegalArgumentException("no frame " + name);
        }
        IndependentFrame frame = new IndependentFrame(name, parent == null ? null : parent.getActualContext());
        List inline = def.getChildren();
        if (inline.isEmpty()) {
            frame.render(def.getAttributeValue("resource"));
        } else {
            frame.render(new Document((Element) ((Element) inline.get(0)).clone()));
        }
        frames.put(name, frame);
        if (!"false".equals(def.getAttributeValue("visible"))) {
            frame.getFrame().setVisible(true);
        }
        return frame;
    }

    /**
     * @return the last frame opened under this name, or null
     */
    public static IndependentFrame getFrame(String name) {
        return (IndependentFrame) frames.get(name);
    }

    /**
     * @return the script of the named command, or null
     */
    public static String getCommand(String name) {
        return (String) commands.get(name);
    }

    /**
     * @return the first registered setter compatible with the widget, or null
     */
    public static PropertySetter getPropertySetter(JComponent jc) {
        for (Iterator i = setters.iterator(); i.hasNext();) {
            PropertySetter setter = (PropertySetter) i.next();
            if (setter.isCompatible(jc)) {
                return setter;
            }
        }
        return null;
    }

    /**
     * @return a new interpreter with the declarations and libraries of the
     * init XML
     */
    public static Scripting newInterpreter() {
        if (scriptManager == null) {
            return new BeanShellScripting();
        }
        Scripting interpreter = scriptManager.getInterpreter();
        for (Iterator i = libraries.iterator(); i.hasNext();) {
            Element lib = (Element) i.next();
            String res = lib.getAttributeValue("resource");
            InputStream in = (res != null) ? MilaLix.class.getClassLoader().getResourceAsStream(res)
                : new ByteArrayInputStream(lib.getText().getBytes(StandardCharsets.UTF_8));
            try {
                if (in == null) {
                    throw new IllegalArgumentException("script library not found: " + res);
                }
                interpreter.parse(in);
            } catch (ScriptException e) {
                LOG.error("script library failed: " + (res != null ? res : lib.getText()), e);
            }
        }
        return interpreter;
    }
}
