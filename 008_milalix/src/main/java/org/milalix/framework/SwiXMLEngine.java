package org.milalix.framework;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.milalix.MilaLix;
import org.milalix.commands.AbstractEvents;
import org.milalix.commands.GenericAction;
import org.milalix.databinding.PropertySetter;
import org.milalix.events.AbstractModelEvents;
import org.milalix.util.SwiXUtil;
import org.milalix.util.wizards.WizardPanel;
import org.swixml.SwingEngine;

/**
 * The SwingEngine of a frame. After rendering (or inserting) it wires the
 * new widgets: SwiXComponents get the frame, *Events tags listen to their
 * parent, buttons with an actionCommand run it through the frame, wizard
 * panels get their tabbed pane, property setters init their widgets; then
 * the widgets with a bind attribute (a JXPath on the frame context) are
 * bound.
 */
public class SwiXMLEngine extends SwingEngine {

    private static final Log LOG = LogFactory.getLog(SwiXMLEngine.class);

    /** client property (XML attribute) holding the JXPath of a widget's data */
    public static final String BIND = "bind";
    /** client property naming a group of widgets refreshed together */
    public static final String GROUP = "group";
    /** client property marking the widgets that receive the frame's progress and info text */
    public static final String PROGRESS = "progress";

    private final AbstractFrame frame;
    private boolean inRefreshment;

    public SwiXMLEngine(AbstractFrame frame) {
        super(frame);
        this.frame = frame;
    }

    /**
     * Widgets are reached by id through the frame context, not mapped onto
     * fields of the frame.
     */
    protected void mapMembers(Object client) {
    }

    public Container render(Document doc) throws Exception {
        Container root = super.render(doc);
        setup(components(root, null));
        return root;
    }

    public void insert(Document doc, Container target) throws Exception {
        List before = components(target, null);
        super.insert(doc, target);
        setup(components(target, before));
    }

    private void setup(List comps) {
        for (Iterator i = comps.iterator(); i.hasNext();) {
            Object c = i.next();
            if (c instanceof SwiXComponent) {
                ((SwiXComponent) c).setParentFrame(frame);
            }
            if (c instanceof GenericAction) {
                ((GenericAction) c).setVisible(false);
            }
        }
        for (Iterator i = comps.iterator(); i.hasNext();) {
            Object c = i.next();
            if (c instanceof AbstractEvents) {
                ((AbstractEvents) c).registerAsListener();
            } else if (c instanceof AbstractButton) {
                bindCommand((AbstractButton) c);
            } else if (c instanceof WizardPanel) {
                initWizard((WizardPanel) c);
            }
        }
        for (Iterator i = comps.iterator(); i.hasNext();) {
            Object c = i.next();
            if (c instanceof JComponent) {
                PropertySetter setter = MilaLix.getPropertySetter((JComponent) c);
                if (setter != null) {
                    setter.init((JComponent) c, this);
                }
            }
        }
        refresh(comps);
    }

    private void bindCommand(final AbstractButton button) {
        final String command = button.getModel().getActionCommand();
        if (command == null) {
            return;
        }
        Object action = getIdMap().get(command);
        if (action instanceof GenericAction) {
            ((GenericAction) action).addComponent(button);
        }
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                frame.executeCommand(button, command, e);
            }
        });
    }

    /**
     * Gives the wizard its tabbed pane and, per tab, the map of the ids in
     * that tab.
     */
    private void initWizard(WizardPanel wizard) {
        JTabbedPane tabs = (JTabbedPane) SwiXUtil.searchChild(JTabbedPane.class, wizard);
        if (wizard.getTabbedPane() != null || tabs == null) {
            return;
        }
        ArrayList tabIdMaps = new ArrayList();
        for (int t = 0; t < tabs.getTabCount(); t++) {
            HashMap ids = new HashMap();
            for (Iterator i = getIdMap().entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if (e.getValue() instanceof Component
                    && SwingUtilities.isDescendingFrom((Component) e.getValue(), tabs.getComponentAt(t))) {
                    ids.put(e.getKey(), e.getValue());
                }
            }
            tabIdMaps.add(ids);
        }
        wizard.setTabIdMaps(tabIdMaps);
        wizard.setTabbedPane(tabs);
    }

    /**
     * @return the JXPath context of the frame context's data
     */
    public JXPathContext getSharedContext() {
        return XPathUtil.newContext(null, frame.getActualContext().getContext());
    }

    /**
     * @return true while bound data is pushed to widgets
     */
    public boolean isInRefreshment() {
        return inRefreshment;
    }

    public void refreshView(Set ids) {
        for (Iterator i = ids.iterator(); i.hasNext();) {
            refreshView((String) i.next());
        }
    }

    public void refreshView(String id) {
        Object widget = getIdMap().get(id);
        if (widget instanceof Component) {
            refresh(components((Component) widget, null));
            return;
        }
        List group = new ArrayList();
        for (Iterator i = getIdMap().values().iterator(); i.hasNext();) {
            Object c = i.next();
            if (c instanceof JComponent && id.equals(((JComponent) c).getClientProperty(GROUP))) {
                group.addAll(components((Component) c, null));
            }
        }
        refresh(group);
    }

    private void refresh(List comps) {
        for (Iterator i = comps.iterator(); i.hasNext();) {
            Object c = i.next();
            if (c instanceof JComponent) {
                refresh((JComponent) c);
            }
        }
    }

    /**
     * Pushes the data selected by the widget's bind attribute to it.
     */
    public void refresh(JComponent jc) {
        String xpath = (String) jc.getClientProperty(BIND);
        if (xpath == null) {
            return;
        }
        boolean was = inRefreshment;
        inRefreshment = true;
        try {
            JXPathContext jx = getSharedContext();
            Object value = XPathUtil.applyXPath(xpath, null, jx, false);
            if (jc instanceof AbstractModelEvents) {
                ((AbstractModelEvents) jc).setSource(value);
                return;
            }
            PropertySetter setter = MilaLix.getPropertySetter(jc);
            if (setter == null) {
                LOG.warn("no property setter for " + jc.getClass().getName() + " bound to " + xpath);
            } else if (value == null) {
                setter.setNullProperty(jc, jx);
            } else {
                setter.setProperty(jc, value);
            }
        } catch (RuntimeException e) {
            LOG.warn("can't bind " + xpath + " to " + jc.getName(), e);
        } finally {
            inRefreshment = was;
        }
    }

    /**
     * Pushes a request to the widgets marked progress="true".
     */
    void request(SwiXRequest request, Object data) {
        for (Iterator i = new ArrayList(getIdMap().values()).iterator(); i.hasNext();) {
            Object c = i.next();
            if (c instanceof JComponent && "true".equals(((JComponent) c).getClientProperty(PROGRESS))) {
                PropertySetter setter = MilaLix.getPropertySetter((JComponent) c);
                if (setter != null) {
                    setter.setProperty((JComponent) c, request, data);
                }
            }
        }
    }

    /**
     * @return the component and its descendants (menu items included),
     * children before parents, leaving out those of the except list
     */
    private static List components(Component root, List except) {
        List result = new ArrayList();
        collect(root, result);
        if (except != null) {
            Set old = Collections.newSetFromMap(new IdentityHashMap());
            old.addAll(except);
            for (Iterator i = result.iterator(); i.hasNext();) {
                if (old.contains(i.next())) {
                    i.remove();
                }
            }
        }
        return result;
    }

    private static void collect(Component c, List result) {
        Component[] children = (c instanceof JMenu) ? ((JMenu) c).getMenuComponents()
            : (c instanceof Container) ? ((Container) c).getComponents() : new Component[0];
        for (int i = 0; i < children.length; i++) {
            collect(children[i], result);
        }
        result.add(c);
    }
}
