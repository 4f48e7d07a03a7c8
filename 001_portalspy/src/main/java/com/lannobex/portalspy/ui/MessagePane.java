/*
 * Shows log output in tabs: index 0 holds the local log, a closable "ant" tab carries UID "1", and
 * each open server resource gets a tab keyed by its UID client property. Bus events about server
 * resources trigger refreshUI, which reconciles the tabs with the open resources. New tabs are
 * filled by loadLog, whose SwingWorker fetches a log page off the event thread, escapes it,
 * colours it as HTML and inserts the tab once text arrives. Workers are tracked per UID in
 * runningWorkers and each notifies threadLock when done, so loadLogs can block a background caller
 * until all fetches finish. Each fetch raises LOGO_ON and a wait cursor, and its done() sends
 * LOGO_OFF and restores the cursor.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.adapter.shared.copied.WSAdapter;
import com.lannobex.portalspy.adapter.shared.static015.XMLUtils;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.framework.LogUtils;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.ServerResource;
import com.lannobex.portalspy.resource.WEMResource;
import com.lannobex.portalspy.milalix.TextEvents;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessagePane extends EmbeddedTabPane implements BusListener {

  // ****************************************************************************************
  // Member vars
  // ****************************************************************************************

  private static final Log LOG = LogFactory.getLog(MessagePane.class);
  /**
   * Returned by listenForEvents; handleEvent narrows these further to server resource types or
   * RESOURCE_REMOVEALL.
   */
  private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(
          BusEvent.Type.RESOURCE_REMOVE, BusEvent.Type.RESOURCE_MODIFY, BusEvent.Type.RESOURCE_OPEN,
          BusEvent.Type.RESOURCE_CLOSE, BusEvent.Type.RESOURCE_REMOVEALL);

  /**
   * Latest worker started per resource UID; a new start for the same UID replaces the entry.
   * Concurrent because loadLogs iterates it off the event thread while done() removes entries on
   * it. Entries are removed only when get() succeeds, so failed workers stay as done entries.
   */
  private Map<String, SwingWorker> runningWorkers = new ConcurrentHashMap<String, SwingWorker>();
  /**
   * Monitor that loadLogs waits on; every worker's done() notifies it once in its finally block.
   */
  private final Object threadLock = new Object();
  /**
   * May still point at a tab the user has closed; getAntTabStream checks for that before reuse.
   */
  private JScrollPane antTabComp;
  private JEditorPaneOutputStream antOS;

  // ****************************************************************************************
  // Constructor
  // ****************************************************************************************

  public MessagePane() {
    // only the ant tab can be closed
    setCloseButtonStrategy((jyTabbedPane, tab) -> getComponentAt(tab.getTabIndex()).equals(antTabComp));
    addKeyBindings(this);

    // Registers for the event types in SUPPORTED_EVENTS; from here on handleEvent can be called.
    Bus.getInstance().addListener(this);
  }


  // ****************************************************************************************
  // Business methods
  // ****************************************************************************************

  /**
   * method to get the output stream where ant task output is to be sent
   *
   * @return OutputStream
   */
  public OutputStream getAntTabStream() {

    // The close strategy lets only the ant tab be closed, leaving this field set while its
    // component is gone from the pane. Scanning the tabs detects that, and clearing both fields
    // forces a new tab and stream below.
    if (antTabComp != null) {
      boolean foundIt = false;
      
      LOG.debug("antTabComp isVisible: " + antTabComp.isVisible());
      for (int i = 0; i < getTabCount(); i++) {
        if (antTabComp.equals(getComponentAt(i))) {
          foundIt = true;
          break;
        }
      }

      if (!foundIt) {
        antTabComp = null;
        antOS = null;
      }
    }

    if (antTabComp == null) {

      // Read-only pane with the same key bindings as the log panes; UID "1" matches the fixed
      // entry in refreshUI's map, so refreshUI keeps this tab instead of removing it.
      JTextPane antdisplay = new JTextPane();
      addKeyBindings(antdisplay);
      antdisplay.setMargin(new Insets(10, 10, 10, 10));
      antdisplay.setEditable(false);
      antTabComp = new JScrollPane(antdisplay);
      antTabComp.putClientProperty("siteriseUID", "1");
      addTab("ant", antTabComp);
    }


    // The stream is built lazily and reused while the tab stays open; the cast holds because
    // JTextPane extends JEditorPane.
    if (antOS == null) {
      JEditorPane antpane = (JEditorPane) antTabComp.getViewport().getView();
      antOS = new JEditorPaneOutputStream(antpane);
    }

    // Brings the ant tab to the front on every call, including repeat calls for an existing tab.
    setSelectedComponent(antTabComp);

    return (antOS);
  }


  /**
   * Binds the "C+F" and "C+R" strokes to search and refresh actions that run a Launcher command by
   * name with the event source. When os.name starts with "mac" (any case), "M+" variants are
   * added, and "M+A" and "M+C" map to the standard text actions select-all and copy-to-clipboard.
   * Used on this pane and on every text pane it creates.
   */
  public static void addKeyBindings(JComponent c) {
    InputMap im = c.getInputMap();
    ActionMap am = c.getActionMap();

    im.put(TextEvents.parseKeyStroke("C+F"), "sutro.log.search");
    am.put("sutro.log.search", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Launcher.executeCommand(e.getSource(), "clickSearch()");
      }
    });

    im.put(TextEvents.parseKeyStroke("C+R"), "sutro.log.refresh");
    am.put("sutro.log.refresh", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Launcher.executeCommand(e.getSource(), "refreshLog()");
      }
    });

    if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
      im.put(TextEvents.parseKeyStroke("M+A"), "select-all");
      im.put(TextEvents.parseKeyStroke("M+F"), "sutro.log.search");
      im.put(TextEvents.parseKeyStroke("M+C"), "copy-to-clipboard");
      im.put(TextEvents.parseKeyStroke("M+R"), "sutro.log.refresh");

    }
  }


  // ****************************************************************************************
  // Helper methods
  // ****************************************************************************************

  @Override
  public EnumSet<BusEvent.Type> listenForEvents() {
    return SUPPORTED_EVENTS;
  }

  @Override
  public boolean listenOnEDT() {
    // Requests delivery on the event dispatch thread, since refreshUI changes Swing components.
    return true;
  }

  @Override
  public void handleEvent(BusEvent evt) {

    Class resourceType = (Class) evt.getArg("portalResourceType");

    // Only server resource types, including subclasses, or a remove-all trigger a full refresh;
    // other resource events are ignored.
    if (ServerResource.class.isAssignableFrom(resourceType) || evt.getType() == BusEvent.Type.RESOURCE_REMOVEALL) {
      LOG.debug("MessagePane received event type: " + evt.getType());
      refreshUI();
    }

  }

  /**
   * Starts a reload for every tab from index 1, skipping the local log at 0. When asked to wait,
   * blocks only off the event thread, since done() runs on that thread and could never notify a
   * waiter there.
   */
  public void loadLogs(boolean waitUntilLoaded) {

    int tabCount = this.getTabCount();
    if (tabCount > 1) {

      for (int i = 1; i < tabCount; i++) {
        JScrollPane scroll = (JScrollPane) this.getComponentAt(i);
        this.loadLog(scroll);
      }

      if (waitUntilLoaded && !SwingUtilities.isEventDispatchThread()) {
        boolean loaded = false;

        synchronized (threadLock) {
          // One notify comes from any single finishing worker, so after each wake-up all workers
          // are checked again; an interrupt is logged and the wait continues.
          while (!loaded) {
            loaded = true;

            for (Map.Entry<String, SwingWorker> entry : runningWorkers.entrySet()) {
              // Entries under UID "0" are never waited for.
              if ("0".equals(entry.getKey())) {
                continue;
              }

              SwingWorker worker = entry.getValue();
              if (!worker.isDone()) {
                loaded = false;
                break;
              }
            }

            if (!loaded) {
              try {
                threadLock.wait();
              } catch (InterruptedException e) {
                LOG.warn(e);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Assumes the selected component is a JScrollPane; tab 0 is not excluded here.
   */
  public void loadLog() {
    this.loadLog((JScrollPane) this.getSelectedComponent());
  }

  public void loadLog(int tabindex) {
    // Index 0 is rejected, so the local log tab is never reloaded through this overload.
    if (tabindex > 0 && this.getComponentAt(tabindex) != null) {
      this.loadLog((JScrollPane) this.getComponentAt(tabindex));
    }
  }

  public void setSelectedLogLevelName(String logLevelName) {
    this.setSelectedLogLevel(LogUtils.getLogLevel(logLevelName));
  }

  public void setSelectedLogLevel(LogUtils.LogLevel logLevel) {
    // Index 0 sets the local level directly; other tabs set it on the remote resource, and only
    // when it is a PortalInstanceResource.
    if (this.getSelectedIndex() == 0) {
      LogUtils.setLogLevel(logLevel);
    } else {

      final JScrollPane scrollpane = (JScrollPane) this.getSelectedComponent();
      final String prUID = (String) scrollpane.getClientProperty("siteriseUID");

      ServerResource sr = null;
      try {
        sr = (ServerResource) ResourceManager.getInstance().getResource(prUID);
      } catch (ResourceException e) {
        LOG.error(e);
      }

      if (sr != null && sr instanceof PortalInstanceResource) {

        // Shares the per-UID slot with log fetches, so a level change cancels a fetch still
        // running for the same resource, and the reverse.
        SwingWorker runningWorker = runningWorkers.get(prUID);
        if (runningWorker != null && !runningWorker.isDone()) {
          LOG.debug("cancelling worker");
          runningWorker.cancel(true);
          Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
        }


        final PortalInstanceResource portal = (PortalInstanceResource) sr;

        SwingWorker<LogUtils.LogLevel, Object> worker = new SwingWorker<LogUtils.LogLevel, Object>() {

          @Override
          public LogUtils.LogLevel doInBackground() throws Exception {
            portal.setLogLevel(logLevel);
            return logLevel;
          }

          @Override
          protected void done() {
            try {
              get();
              runningWorkers.remove(prUID);
            } catch (Exception e) {
              LOG.debug("Unable to set remote portal log level.", e);
            } finally {
              synchronized (threadLock) {
                threadLock.notify();
              }
              Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
              MessagePane.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            // Unless cancelled, the log is fetched again after the level change, even when setting
            // the level threw.
            if (!isCancelled()) {
              MessagePane.this.loadLog(scrollpane);
            }
          }

        };

        runningWorkers.put(prUID, worker);

        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        worker.execute();
      }
    }
  }

  /**
   * Resolves the tab's UID to a server resource; if none is found, nothing starts and the tab is
   * never inserted.
   */
  public void loadLog(final JScrollPane scrollpane) {

    final String prUID = (String) scrollpane.getClientProperty("siteriseUID");

    ServerResource sr = null;
    try {
      sr = (ServerResource) ResourceManager.getInstance().getResource(prUID);
    } catch (ResourceException e) {
      LOG.error(e);
    }

    if (sr != null) {

      SwingWorker runningWorker = runningWorkers.get(prUID);
      if (runningWorker != null && !runningWorker.isDone()) {
        LOG.debug("cancelling worker");
        runningWorker.cancel(true);
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
      }

      final WSAdapter adapter = sr.getAdapter();
      final String prTitle = sr.getDisplayName();

      SwingWorker<String, Object> worker = new SwingWorker<String, Object>() {

        @Override
        public String doInBackground() {
          // On any failure the empty string comes back, so done() leaves the tab untouched.
          String logpage = "";

          try {
            logpage = adapter.getLogPage(1, 2000);
            if (logpage != null && logpage.length() > 0) {
              // Log text is escaped before colorize wraps each line in HTML tags.
              logpage = XMLUtils.escapeTags(logpage);
              logpage = MessagePane.colorize(logpage);
            }
          } catch (Exception e) {
            LOG.debug("Unable to retreive remote portal log.", e);
          }

          return logpage;
        }

        @Override
        protected void done() {
          try {
            String logText = get();
            // A pane built by refreshUI is not yet a tab, so it is inserted just after the
            // selected tab; JTabbedPane.insertTab moves a pane that is already present instead of
            // duplicating it.
            if (logText != null && logText.length() > 0) {

              JTextPane logpane = (JTextPane) scrollpane.getViewport().getView();
              logpane.setText(logText);
              int selected = MessagePane.this.getSelectedIndex();

              if (!scrollpane.equals(MessagePane.this.getComponentAt(selected))) {
                MessagePane.this.insertTab(prTitle, null, scrollpane, prTitle, selected + 1);
              }

              MessagePane.this.setSelectedComponent(scrollpane);
              // Asks for the largest possible offset so the caret lands at the end and the view
              // shows the newest lines.
              logpane.getCaret().setDot(Integer.MAX_VALUE);

            }

            // Reached only when get() succeeded; a cancelled or failed worker keeps its done entry
            // until replaced.
            runningWorkers.remove(prUID);

          } catch (Exception e) {
            LOG.debug("Unable to retreive remote portal log.", e);
          } finally {
            // Wakes a loadLogs caller so it re-checks whether every worker is done.
            synchronized (threadLock) {
              threadLock.notify();
            }
            Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
            MessagePane.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          }
        }

      };

      runningWorkers.put(prUID, worker);

      Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
      this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      worker.execute();
    }
  }

  /**
   * Builds the set of wanted UIDs, with "0" and "1" fixed, and removes any component whose UID is
   * unwanted or repeats an earlier one. It then creates panes for resources without a tab and
   * renames tabs whose display name changed. Example: resources "a" and "b" with tabs "0", "1",
   * "a", "c" removes "c" and starts a load for "b". If listing fails, the list stays empty and
   * every resource tab is removed.
   */
  public void refreshUI() {
    LOG.debug("Message.refreshUI invoked.");

    List<PortalResource> openResources = new ArrayList<PortalResource>();
    try {
      openResources = (List<PortalResource>) ResourceManager.getInstance().
              listOpenResources(new Class[]{PortalInstanceResource.class, WEMResource.class});
    } catch (ResourceException pre) {
      LOG.error("Portal resource exception.", pre);
    }

    Map<String, String> prUIDMap = new HashMap<String, String>();
    prUIDMap.put("0", "Siterise");
    prUIDMap.put("1", "ant");

    for (PortalResource pr : openResources) {
      String prUID = pr.getUID();
      LOG.debug("portal resource UID: " + prUID);
      prUIDMap.put(prUID, pr.getDisplayName());
    }

    Map<String, JComponent> componentUIDMap = new HashMap<String, JComponent>();
    for (Component c : getContentPanel().getComponents()) {
      JComponent comp = (JComponent) c;
      String componentUID = (String) comp.getClientProperty("siteriseUID");
      LOG.debug("messagepane component UID: " + componentUID);
      // Besides unknown UIDs, a second component with an already-seen UID is removed, keeping one
      // tab per resource.
      if (!prUIDMap.containsKey(componentUID) || componentUIDMap.containsKey(componentUID)) {
        this.remove(comp);
      } else {
        componentUIDMap.put(componentUID, comp);
      }
    }

    for (PortalResource pr : openResources) {
      String prUID = pr.getUID();
      String prTitle = pr.getDisplayName();

      JComponent comp = componentUIDMap.get(prUID);
      // indexOfComponent returns -1 for a null comp, but the index is used only when comp exists.
      int compIndex = indexOfComponent(comp);

      LOG.debug("portal resource UID: " + prUID);

      // The pr doesn't already exist, we'll have to create the tab
      if (comp == null) {

        JTextPane logdisplay = new JTextPane();

        addKeyBindings(logdisplay);

        logdisplay.setContentType("text/html");
        logdisplay.setMargin(new Insets(10, 10, 10, 10));
        logdisplay.setEditable(false);
        // An HTML document lets the span and pre markup from colorize render as colours.
        logdisplay.setDocument(new HTMLDocument());

        JScrollPane scrollpane = new JScrollPane(logdisplay);
        scrollpane.putClientProperty("siteriseUID", prUID);

        // The tab is added by loadLog only after non-empty log text arrives.
        this.loadLog(scrollpane);
      } else if (!prTitle.equals(this.getTitleAt(compIndex))) {
        this.setTitleAt(compIndex, prTitle);
      }
    }

    this.updateUI();
  }

  public LogUtils.LogLevel getSelectedLogLevel() {
    LogUtils.LogLevel retval = LogUtils.LogLevel.INFO;
    int selected = getSelectedIndex();
    // Index 0, or -1 with no selection, reports the local level; a remote tab whose resource
    // cannot be found reports INFO.
    if (selected > 0) {
      final JScrollPane scrollpane = (JScrollPane) this.getSelectedComponent();
      final String prUID = (String) scrollpane.getClientProperty("siteriseUID");

      ServerResource sr = null;
      try {
        sr = (ServerResource) ResourceManager.getInstance().getResource(prUID);
      } catch (ResourceException e) {
        LOG.error(e);
      }

      if (sr != null) {
        retval = sr.getLogLevel();
      }
    } else {
      retval = LogUtils.getLogLevel();
    }

    return retval;
  }

  /**
   * Assumes tab 0 is a scroll pane around a JTextPane; for HTML panes getText returns markup.
   */
  public String getSiteriseLog() {
    JScrollPane scroll = (JScrollPane) this.getComponentAt(0);
    JTextPane logpane = (JTextPane) scroll.getViewport().getView();
    return logpane.getText();
  }

  /**
   * Keyed by tab title, so a later tab overwrites an earlier one with the same title; the ant tab
   * is included when present.
   */
  public Map<String, String> getPortalLogs() {
    Map<String, String> retval = new HashMap<String, String>();
    int tabCount = this.getTabCount();
    if (tabCount > 1) {

      for (int i = 1; i < tabCount; i++) {
        String title = this.getTitleAt(i);
        JScrollPane scroll = (JScrollPane) this.getComponentAt(i);
        JTextPane logpane = (JTextPane) scroll.getViewport().getView();
        retval.put(title, logpane.getText());
      }
    }

    return retval;
  }

  /**
   * Wraps each line in its own pre element and carries the colour forward: a line without a level
   * keyword keeps the previous colour. ERROR is checked before WARN. Example: "ERROR x", "  at y",
   * "INFO z" gives two red lines, then a plain one.
   */
  private static String colorize(String logpage) {

    LOG.debug("entering colorize");

    StringBuilder coloredString = new StringBuilder("");
    String currentColoring = "";

    final String[] initLines = MessagePane.unixify(logpage).split("\n");
    LOG.debug("Portal log split into " + initLines.length + " lines");

    for (String initLine : initLines) {
      if (initLine.contains("ERROR")) {
        currentColoring = "<span style=\"color:red\">";
      } else if (initLine.contains("WARN")) {
        currentColoring = "<span style=\"color:#CB581E\">";
      } else if (initLine.contains("DEBUG") || initLine.contains("INFO")) {
        currentColoring = "";
      }

      coloredString.append("<pre>" + currentColoring + initLine);
      if (currentColoring.length() > 0) {
        coloredString.append("</span>");
      }
      coloredString.append("</pre>").append("\n");
    }

    LOG.debug("exiting colorize");

    return coloredString.toString();
  }

  /**
   * CRLF is replaced before lone CR; the reverse order would turn each CRLF into two newlines and
   * add blank lines.
   */
  private static String unixify(String logpage) {
    logpage = logpage.replace("\r\n", "\n");
    logpage = logpage.replace("\r", "\n");

    return logpage;
  }

}
