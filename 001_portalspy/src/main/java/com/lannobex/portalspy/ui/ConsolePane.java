/*
 * Keeps the console task-pane links and the matching items of the main frame's console menu
 * enabled or disabled according to which resources are open. Each link or menu item carries a bus
 * event type name in its "event" client property, and enabling or disabling matches on that name.
 * Open and availability events switch single actions on. Remove and close events recheck the open
 * resources through ResourceManager and switch actions off when no resource of a fitting kind
 * remains.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.resource.DirResource;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.ServerResource;
import com.lannobex.portalspy.resource.WEMResource;

import de.javasoft.swing.JYTaskPane;

import java.awt.Component;
import java.util.EnumSet;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXHyperlink;
import org.milalix.framework.AbstractFrame;
import org.milalix.framework.SwiXComponent;
import org.milalix.model.Context;

/**
 * <p>Title: ConsolePane</p>
 *
 */
public class ConsolePane
  extends JYTaskPane
  implements BusListener, SwiXComponent {

  private static final Log LOG = LogFactory.getLog(ConsolePane.class);

  /**
   * Removal and close events fall to the default branch of handleEvent; the other types enable
   * actions.
   */
  private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS =
    EnumSet.of(BusEvent.Type.RESOURCE_REMOVE,
               BusEvent.Type.ASSETS_AVAILABLE,
               BusEvent.Type.RESOURCE_OPEN,
               BusEvent.Type.CONFIG_AVAILABLE,
               BusEvent.Type.RESOURCE_CLOSE,
               BusEvent.Type.RESOURCE_REMOVEALL);

  /**
   * The parent swix frame
   */
  private AbstractFrame parentFrame;
  
  public ConsolePane() {
    super();

    Bus.getInstance().addListener(this);

  }
  
  /**
   * Disables each link and console-menu item whose event name matches any given type; items with
   * no event property are skipped.
   */
  private void disableActions(BusEvent.Type... eventTypes) {
    for (Component c : this.getContentPane().getComponents()) {
      // Every content-pane component is cast to a hyperlink, so the pane must hold only such
      // links.
      JXHyperlink linkbutton = (JXHyperlink)c;
      String actionName = (String)linkbutton.getClientProperty("event");
      if (actionName != null) {
        for (BusEvent.Type eventType : eventTypes) {
          if (actionName.equals(eventType.toString())) {
            linkbutton.setEnabled(false);
            break;
          }
        }
      }
    }
    // The console menu is looked up by widget name in the main frame's current context, so link
    // and menu item are toggled together.
    Context ctx = Launcher.getMainFrame().getActualContext();
    JMenu consoleMenu = (JMenu)ctx.getWidget("consoleMenu");
    for (Component c2 : consoleMenu.getMenuComponents()) {
      JMenuItem mi = (JMenuItem)c2;
      String actionName = (String)mi.getClientProperty("event");
      if (actionName != null) {
        for (BusEvent.Type eventType : eventTypes) {
          if (actionName.equals(eventType.toString())) {
            mi.setEnabled(false);
            break;
          }
        }
      }
    }
  }

  /**
   * Enables only items whose event name equals the type's name; a null property never matches,
   * because equals is called on the name.
   */
  private void enableActions(BusEvent.Type eventType) {
    for (Component c : this.getContentPane().getComponents()) {
      JXHyperlink linkbutton = (JXHyperlink)c;
      if (eventType.toString().equals((String)linkbutton.getClientProperty("event"))) {
        linkbutton.setEnabled(true);
      }
    }
    Context ctx = Launcher.getMainFrame().getActualContext();
    JMenu consoleMenu = (JMenu)ctx.getWidget("consoleMenu");
    for (Component c2 : consoleMenu.getMenuComponents()) {
      JMenuItem mi = (JMenuItem)c2;
      if (eventType.toString().equals((String)mi.getClientProperty("event"))) {
        mi.setEnabled(true);
      }
    }
  }

  /**
   * @{inheritDoc}
   */
  public void handleEvent(BusEvent evt) {
    switch (evt.getType()) {
    case RESOURCE_OPEN:
      // Opening any ServerResource subtype enables the metrics action; other resource types change
      // nothing here.
      Class resourceType = (Class)evt.getArg("portalResourceType");
      if (ServerResource.class.isAssignableFrom(resourceType)) {
        this.enableActions(BusEvent.Type.METRICS_AVAILABLE);
      }
      break;
    case ASSETS_AVAILABLE:
    case CONFIG_AVAILABLE:
      this.enableActions(evt.getType());
      break;
    default:
      try {
        ResourceManager mgr = ResourceManager.getInstance();
        // Example: with only a CAR or directory resource open, the first count is nonzero but the
        // second is zero, so config and metrics are disabled and assets stays enabled. With none
        // of the four kinds open, all three are disabled.
        if (mgr.listOpenResources(new Class[]{PortalInstanceResource.class,PortalCARResource.class,DirResource.class,WEMResource.class}).size() == 0) {
          this.disableActions(BusEvent.Type.ASSETS_AVAILABLE,BusEvent.Type.CONFIG_AVAILABLE,BusEvent.Type.METRICS_AVAILABLE);
        } else {
          if (mgr.listOpenResources(new Class[]{PortalInstanceResource.class,WEMResource.class}).size() == 0) {
            this.disableActions(BusEvent.Type.CONFIG_AVAILABLE,BusEvent.Type.METRICS_AVAILABLE);
          }
        }
      } catch (ResourceException e) {
        LOG.error(e);
      }
      break;
    }
  }

  /**
   * Setter method for parentFrame property
   * @param parentFrame
   */
  public void setParentFrame(AbstractFrame parentFrame) {
    this.parentFrame = parentFrame;

  }

  /**
   * Getter method for parentFrame property
   * @return the property
   */
  public AbstractFrame getParentFrame() {
    return this.parentFrame;
  }
  
  /**
   * @{inheritDoc}
   */
  public EnumSet<BusEvent.Type> listenForEvents() {
    return SUPPORTED_EVENTS;
  }
  
  /**
   * @{inheritDoc}
   */
  public boolean listenOnEDT() {
    // Handlers change Swing components, so delivery is asked for on the event dispatch thread.
    return true;
  }
  
}
