/*
 * An abstract Swing tree that is the shared base for browsing portal and server resources. Its
 * model is a FilteredTreeModel over a hidden root, and the first node under that root on any path
 * identifies the owning resource by its "uid" property. Lazy nodes are loaded by SwingWorker jobs
 * that mark nodes as waiting; an optional helper thread waits on a shared lock until every job
 * reports back, then runs callbacks on the event thread. The popup "Transfer To" menu is rebuilt
 * from the current selection each time it opens. Drags can switch from a Java drag to a native OS
 * file drag once the cursor leaves the main frame, and drops onto the tree are always rejected.
 */
package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.copied.PortalAdapter;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.UniquelyIdentifiable;
import com.lannobex.portalspy.car.Car;
import com.lannobex.portalspy.car.LocalFileInfo;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.framework.foldertargets.FolderTarget;
import com.lannobex.portalspy.framework.foldertargets.FolderTargetList;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.ServerResource;
import com.lannobex.portalspy.milalix.Events;
import com.lannobex.portalspy.ui.SpinningDial;
import com.lannobex.portalspy.versioning.VersionControlManager;
import com.lannobex.portalspy.xfer.TransferException;
import com.lannobex.portalspy.xfer.TransferSupport;
import com.teamdev.jxdesktop.dnd.DnDCompletionCallback;
import com.teamdev.jxdesktop.dnd.DnDCompletionEvent;
import com.teamdev.jxdesktop.dnd.DragDropSource;
import com.teamdev.jxdesktop.dnd.FileStreamProvider;
import com.teamdev.jxdesktop.dnd.InputStreamProvider;
import com.teamdev.jxdesktop.dnd.SourceFileDescriptor;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Future;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseTree extends JTree implements DragGestureListener,
    DragSourceListener, DropTargetListener, TreeWillExpandListener {
  private static final Log LOG = LogFactory.getLog(BaseTree.class);

  /**
   * Hidden root (setRootVisible(false)), so its children show as the top-level nodes.
   * getPathResource reads the "uid" of path component 1, which is one of these children.
   */
  protected TreeType rootNode = new TreeType();

  protected JPopupMenu popup = new JPopupMenu();
  protected JMenu xferMenu = new JMenu("Transfer To");
  /**
   * Read by the validate* methods, getPopupServer and getPopupResource. This class never assigns
   * it, so it stays null until a subclass sets it, and those checks then fail or return null.
   */
  protected TreePath popupPath;

  /**
   * Chooses the direction for expandAll(): true expands every path and false collapses every path.
   */
  private boolean expandState = false;
  /**
   * Holds the autoscroll setting from before a drag. It is restored in dragDropEnd, or straight
   * away if startDrag throws.
   */
  private boolean autoScrollState = true;
  /**
   * Pending file-diff pair. validateDiff sets it and doDiff uses it and then clears it; null means
   * nothing is pending.
   */
  private java.util.List<TreePath> diffPair = null;
  /**
   * Pending directory-diff pair, reused rather than reallocated. validateDiffDir clears it before
   * checking, and doDirDiff clears it after use.
   */
  private java.util.List<TreePath> diffDirPair = new ArrayList<TreePath>(2);

  private JToggleButton filterButton;

  /**
   * Row under the mouse, or -1 when the pointer is over no row, because getRowForPath(null)
   * returns -1.
   */
  private int hoverRow = -1;
  
  /**
   * Monitor shared by LazyLoader.done(), which calls notifyAll on it, and the wait thread in
   * loadNodes(), which waits on it until no job node is waiting.
   */
  private final Object nodeLock = new Object();

  protected TransferSupport transferSupport = new TransferSupport();

  static final Icon WAIT_ICON = new SpinningDial(16, 16);

  /**
   * Stream source for native drags. The constructor used decides the mode: a single remote file
   * read by path, or an export of several assets by their identifiers.
   */
  private class PortalExportProvider implements InputStreamProvider {
    /**
     * -1 when the OS name contains "vista", otherwise null. getLength returns this value unchanged
     * and never works out a real size.
     */
    private Long len = System.getProperty("os.name").toLowerCase().contains("vista") ? -1L : null;
    private PortalAdapter adapter;
    private String filePath;
    private UniquelyIdentifiable[] uids;

    private PortalExportProvider(PortalAdapter adapter, String uid) {
      this.adapter = adapter;
      this.filePath = uid;
    }

    private PortalExportProvider(PortalAdapter adapter, UniquelyIdentifiable[] uids) {
      this.adapter = adapter;
      this.uids = uids;
    }

    /**
     * filePath takes precedence over uids. Any failure is logged and rethrown as an IOException
     * that carries only the message, not the cause.
     */
    public InputStream openStream() throws IOException {
      InputStream stream = null;
      try {
        stream = (filePath != null ? adapter.getFileStream(filePath) :
            adapter.export(uids));
      }
      catch (Exception e) {
        LOG.error(e);
        throw new IOException(e.getMessage());
      }
      return stream;
    }

    public Long getLength() {
      return len;
    }
  }

  public BaseTree() {
    super();
    // The filtered model wraps rootNode, so every tree query passes through the model's filter and
    // hideSystem settings.
    setModel(new FilteredTreeModel(rootNode));
    setRootVisible(false);

    setShowsRootHandles(true);

    ToolTipManager.sharedInstance().registerComponent(this);
    setCellRenderer(new TreeTypeRenderer());
    getSelectionModel().setSelectionMode(TreeSelectionModel.
                                         DISCONTIGUOUS_TREE_SELECTION);

    // Registers this tree as its own drag-gesture listener, for copy only, so
    // dragGestureRecognized starts the drag.
    DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
        this, DnDConstants.ACTION_COPY, this);

    // Both press and release are checked because Swing platforms differ on which of the two is the
    // popup trigger.
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
          checkPopup(e);
        }
      }

      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
          checkPopup(e);
        }
      }

    });

    addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent e) {
        int lastVal = hoverRow;
        // Repaints only when the hovered row changes, not on every mouse move.
        hoverRow = getRowForPath(getPathForLocation(e.getX(), e.getY()));
        if (lastVal != hoverRow) {
          repaint();
        }
      }
    });

    // Created once and reused. It is added to xferMenu only when the selection is not all files
    // (see menuSelected).
    JMenuItem transferLibrary = new JMenuItem("Resource Library");
    transferLibrary.addActionListener(e -> {
        try {
          transferSupport.transferToLibrary(getSelectedTreeTypesForTransfer(),
                                            null);
        }
        catch (TransferException e1) {
          LOG.error(e1);
        }
      });

    // The menu contents are built each time the menu opens and removed on deselect or cancel.
    // Without the removeAll calls, entries from earlier openings would pile up.
    xferMenu.addMenuListener(new MenuListener() {
      @Override
      public void menuSelected(MenuEvent e) {
        // folder targets entries
        List<TreeType> its = getSelectedTreeTypesForTransfer();
        for (FolderTarget target: FolderTargetList.getList()) {
          JMenuItem transferItem = new JMenuItem(target.getDisplayName());
          transferItem.addActionListener(ae -> {
              try {
                transferSupport.transfer(its, target, true);
              }
              catch (TransferException e1) {
                LOG.error(e1);
              }
            });
          xferMenu.add(transferItem);
        }

        // add transfer library menu item if not all selected entries
        // are files -- detect this by checking treetypes for fileInfo
        // property
        boolean allfiles = true;
        // Stays true when every transferable item has a fileInfo property, and also when there are
        // no transferable items. In both cases no library or portal entries are added.
        for (TreeType tt: TransferSupport.transferableTypes(its)) {
          if (tt.getProperty("fileInfo") == null) {
            allfiles = false;
            break;
          }
        }
        
        if (!allfiles) {
          // require distinct ux at this point?
          xferMenu.addSeparator();
          xferMenu.add(transferLibrary);

          // Offers as targets only open portal resources that do not own a selected item. If
          // listing fails, the empty list is kept and no portal entries appear.
          Set<PortalInstanceResource> sourcePortals = getSelectedPortals();
          List<PortalInstanceResource> targetPortals = new ArrayList<PortalInstanceResource>();
          try {
            targetPortals = (List<PortalInstanceResource>) ResourceManager.getInstance().listOpenResources(PortalInstanceResource.class);
            targetPortals.removeAll(sourcePortals);
          }
          catch (ResourceException e1) {
            LOG.error(e1);
          }
          // subdivide for transfer and transferFile as necessary
          List<TreeType> components = new ArrayList<TreeType>();
          // Items with fileInfo but no Car go to transferFiles as map keys with null values; all
          // others, including Car items, go to transfer. Example: a selected text file plus a
          // folder sends the file down the first path and the folder down the second.
          Map<TreeType, TreeType> fileInfos = new HashMap<TreeType, TreeType>();
          for (TreeType tt: its) {
              if (tt.getProperty("fileInfo") != null && tt.getProperty("Car") == null) {
                  fileInfos.put(tt, null);
              }
              else {
                  components.add(tt);
              }
          }

          if (targetPortals.size() > 0) {
            xferMenu.addSeparator();
            for (PortalInstanceResource portal: targetPortals) {
              JMenuItem mi = new JMenuItem(portal.getDisplayName());
              mi.addActionListener(ae -> {
                  // When the lock check fails, the click does nothing.
                  if (Events.lockCheck(portal)) {
                    try {
                      if (components.size() > 0) {
                        transferSupport.transfer(components, portal, true);
                      }
                      if (fileInfos.size() > 0) {
                          transferSupport.transferFiles(fileInfos, portal, null);
                      }
                    }
                    catch (TransferException e1) {
                      LOG.error(e1);
                    }
                  }
                });
              xferMenu.add(mi);
            }
          }
        }
      }

      @Override
      public void menuDeselected(MenuEvent e) {
        xferMenu.removeAll();
      }

      @Override
      public void menuCanceled(MenuEvent e) {
        xferMenu.removeAll();
      }
    });

    new DropTarget(this, this);

    addTreeWillExpandListener(this);
  }

  int getHoverRow() {
    return hoverRow;
  }

  /**
   * Reads rootNode's children directly rather than going through the model, so the filter does not
   * apply to this list.
   */
  public TreeType[] getTopNodes() {
    TreeType[] nodes = new TreeType[rootNode.getChildCount()];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = (TreeType)rootNode.getChildAt(i);
    }
    return nodes;
  }

  public JToggleButton getFilterButton() {
    return filterButton;
  }

  public void setFilterButton(JToggleButton filterButton) {
    this.filterButton = filterButton;
  }

  /**
   * Clears the filter by clicking the toggle button, so the button's own listeners run. This
   * happens only when the model is filtered and the button is both set and selected.
   */
  protected void clearFilter() {
    FilteredTreeModel model = (FilteredTreeModel)getModel();
    if (model.isFiltered()) {
      JToggleButton filterButton = getFilterButton();
      if (filterButton != null && filterButton.isSelected()) {
        filterButton.doClick();
      }
    }
  }

  /**
   * A Set removes duplicates, so selecting several nodes under the same portal yields that portal
   * once. Non-portal resources are skipped.
   */
  protected Set<PortalInstanceResource> getSelectedPortals() {
    Set<PortalInstanceResource> portals = new HashSet<PortalInstanceResource>();
    for (TreePath path: getSelectionPaths()) {
      PortalResource portal = getPathResource(path);
      if (portal != null && portal instanceof PortalInstanceResource) {
        portals.add((PortalInstanceResource) portal);
      }
    }
    return portals;
  }

  /**
   * Returns null when the path has no resource or its resource is not a ServerResource.
   */
  protected ServerResource getPathServer(TreePath path) {
    ServerResource retval = null;
    PortalResource pr = getPathResource(path);
    if (pr != null && pr instanceof ServerResource) {
      retval = (ServerResource) pr;
    }
    return retval;
  }

  /**
   * Same as getPathServer, but for the node the popup was opened on.
   */
  protected ServerResource getPopupServer() {
    ServerResource retval = null;
    PortalResource pr = getPathResource(popupPath);
    if (pr != null && pr instanceof ServerResource) {
      retval = (ServerResource) pr;
    }
    return retval;
  }

  protected PortalResource getPopupResource() {
    return getPathResource(popupPath);
  }

  /**
   * A path count above 1 ensures component 1, the top node under the hidden root, exists. Example:
   * for [root, portalNode, folder, asset], the resource is looked up by portalNode's "uid". A
   * lookup failure is logged as a warning and yields null.
   */
  protected PortalResource getPathResource(TreePath path) {
    PortalResource pr = null;
    if (path != null && path.getPathCount() > 1) {
      TreeType treetop = (TreeType)path.getPathComponent(1);

      String resourceID = (String)treetop.getProperty("uid");
      try {
        pr = ResourceManager.getInstance().getResource(resourceID);
      }
      catch (ResourceException e) {
        LOG.warn(e);
      }
    }
    return pr;
  }


  /**
   * True only when the popup node's type key is exactly "portal".
   */
  protected boolean validatePortal() {
    boolean retval = false;

    // if this is a portal node - return true;
    if (popupPath != null) {
      TreeType it = (TreeType) popupPath.getLastPathComponent();
      if (it != null) {
        retval = "portal".equals(it.getTypeKey());
      }
    }

    return retval;

  }

  /**
   * No-op hook called on popup triggers. A subclass overrides it to show the menu.
   */
  protected void checkPopup(MouseEvent me) {};

  protected boolean validatePopup() {
    return false;
  }

  /**
   * True when at least one selected item passes TransferSupport's transferable filter.
   */
  protected boolean validateTransfer() {
    return TransferSupport.transferableTypes(getSelectedTreeTypes()).size() > 0;
  }

  protected boolean validateDiff() {
    // Reset first, so a failed check never leaves an earlier pair for doDiff to use.
    diffPair = null;
    boolean retval = false;
    // Applies only when the right-clicked row is part of the selection; a popup on an unselected
    // row disables the diff.
    if (popupPath != null && isRowSelected(getRowForPath(popupPath))) {
      TreePath[] paths = getSelectionPaths();
      if (paths.length == 2) { // only works for asset diffs
        TreeType it1 = (TreeType)paths[0].getLastPathComponent();
        TreeType it2 = (TreeType)paths[1].getLastPathComponent();
        if (it1.getProperty("fileInfo") != null && it2.getProperty("fileInfo") != null) {
          FileInfo fi1 = (FileInfo)it1.getProperty("fileInfo");
          FileInfo fi2 = (FileInfo)it2.getProperty("fileInfo");
          // Both sides must be text files, and their order follows getSelectionPaths.
          if (fi1.isTextFile() && fi2.isTextFile()) {
            diffPair = new ArrayList<TreePath>();
            diffPair.add(paths[0]);
            diffPair.add(paths[1]);
            retval = true;
          }
        }
      }
    }
    return retval;
  }

  /**
   * Accepts two selected non-leaf nodes with the same type key, or any pair where either side is
   * "car". Example: "folder" vs "car" passes, while "folder" vs "portal" fails.
   */
  protected boolean validateDiffDir() {
    diffDirPair.clear();
    if (popupPath != null && isRowSelected(getRowForPath(popupPath))) {
      TreePath[] paths = getSelectionPaths();
      if (paths.length == 2) {  // only works for asset diffs
        TreeType it1 = (TreeType) paths[0].getLastPathComponent();
        TreeType it2 = (TreeType) paths[1].getLastPathComponent();

        if (it1 == null || it2 == null ||
            it1.isLeaf() || it2.isLeaf()) {
          return false;
        }

        String tk1 = it1.getTypeKey();
        String tk2 = it2.getTypeKey();
        if (tk1.equals(tk2) || tk1.equals("car") || tk2.equals("car")) {
          diffDirPair.add(paths[0]);
          diffDirPair.add(paths[1]);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Uses the first selection path and requires a text fileInfo for which the version manager
   * reports history.
   */
  protected boolean validateHistory() {
      TreePath path = getSelectionPath();
      if (path != null) {
          TreeType tt = (TreeType)path.getLastPathComponent();
          FileInfo fi = (FileInfo)tt.getProperty("fileInfo");
          return (fi != null && fi.isTextFile() &&
                  VersionControlManager.getInstance().hasHistory(tt));
      }
      return false;
  }

  /**
   * Does nothing unless the popup node's top-level resource is a server.
   */
  protected void doDisconnect() {
    ServerResource server = getPopupServer();
    if (server != null) {
      Events.closeServer(server);
    }
  }

  protected void doDiff() {
    if (diffPair != null) {
      // Missing uids are filled from the top node before the diff event is sent.
      TreeType it1 = ensureTopNodeIDs(diffPair.get(0));
      TreeType it2 = ensureTopNodeIDs(diffPair.get(1));
      Events.diff(it1, it2);
      diffPair = null;
    }
  }

  protected void doHistory() {
      Events.history(getSelectedTreeType());
  }

  /**
   * Copies the top node's uid onto the last node when the last node has none. This permanently
   * changes the node's properties; a node that already has a uid is left alone.
   */
  private TreeType ensureTopNodeIDs(TreePath path) {
    TreeType it = (TreeType)path.getLastPathComponent();
    if (it.getProperty("uid") == null) {
      TreeType treeTop = (TreeType)path.getPathComponent(1);
      String portalID = (String)treeTop.getProperty("uid");
      it.setProperty("uid", portalID);
    }
    return it;
  }

  protected void doDirDiff(Constants.Mode mode) {
    if (diffDirPair != null && diffDirPair.size() == 2) {
      TreeType leftNode = (TreeType) diffDirPair.get(0).getLastPathComponent();
      TreeType rightNode = (TreeType) diffDirPair.get(1).getLastPathComponent();
      // This tree is passed along with the pair and mode, then the pair is cleared so it cannot be
      // reused.
      Events.diffDir(leftNode, rightNode, mode, this);
      diffDirPair.clear();
    }
  }


  /**
   * Returns an empty string when nothing is selected.
   */
  protected String getSelectedLabel() {
    TreePath path = getSelectionPath();
    if (path == null) {
      return "";
    }
    TreeType iconType = (TreeType)path.getLastPathComponent();
    return iconType.getLabel();
  }

  protected String getSelectedTypeKey() {
    TreeType it = getSelectedTreeType();
    return (it != null ? it.getTypeKey() : "");
  }

  /**
   * Uses the lead selection path (the last one selected), not the first. Returns null when there
   * is no selection.
   */
  protected TreeType getSelectedTreeType() {
    TreeType retval = null;
    TreePath path = getLeadSelectionPath();
    if (path != null) {
      retval = (TreeType)path.getLastPathComponent();
    }
    return retval;
  }

  /**
   * Overridable hook used by the transfer menu, the library transfer and drag start. By default it
   * is the full selection.
   */
  protected List<TreeType> getSelectedTreeTypesForTransfer() {
    return getSelectedTreeTypes();
  }

  /**
   * Skips null last components. Returns an empty list, not null, when nothing is selected.
   */
  protected List<TreeType> getSelectedTreeTypes() {
    List<TreeType> retval = new ArrayList<TreeType>();
    TreePath[] paths = getSelectionPaths();
    if (paths != null) {
      for (TreePath path: paths) {
        TreeType node = (TreeType)path.getLastPathComponent();
        if (node != null) {
          retval.add(node);
        }
      }
    }
    return retval;
  }

  protected String getSelectedType() {
    return TreeTypes.getInstance().getLabel(getSelectedTypeKey());
  }

  protected ImageIcon getSelectedTypeIcon() {
    return TreeTypes.getInstance().getSmallIcon(getSelectedTypeKey());
  }

  public void setExpandAllState(boolean expandState) {
    this.expandState = expandState;
  }

  protected void expandAll() {
    expandAll(new TreePath(rootNode), expandState);
  }

  /**
   * Walks the model's children, so nodes hidden by the filter are never visited. Children are
   * handled before their parent, and root itself is expanded or collapsed last.
   */
  private void expandAll(TreePath parent, boolean expand) {
    // Traverse children

    Object parentNode = parent.getLastPathComponent();
    int childCount = getModel().getChildCount(parentNode);

    for (int i = 0; i < childCount; i++) {
      Object child = getModel().getChild(parentNode, i);
      TreePath path = parent.pathByAddingChild(child);

      expandAll(path, expand);
    }

    // Expansion or collapse must be done bottom-up
    if (expand) {
      expandPath(parent);
    }
    else {
      collapsePath(parent);
    }
  }

  /**
   * Clears the selection, changes the model's hideSystem flag, then calls updateUI so the view is
   * rebuilt from the changed model.
   */
  public void hideSystem(boolean hideSystem) {
    FilteredTreeModel model = (FilteredTreeModel)getModel();
    clearSelection();
    model.setHideSystem(hideSystem);
    updateUI();


  }

  /**
   * Expects filterText already in lower case. When the parent's or the node's label matches, it
   * expands the node's own path, or the parent's path if the node is a leaf. When only the node's
   * type label matches, it expands the parent. Example: filter "log" and leaf "Login.jsp" under
   * "pages" expands "pages".
   */
  private void expandFilter(String filterText, TreeType node) {
    TreeModel model = getModel();
    TreePath path = new TreePath(node.getPath());
    String type = TreeTypes.getInstance().getLabel(node.getTypeKey());
    TreeType parentNode = (TreeType)node.getParent();
    if (parentNode != null) {
      TreePath parentPath = new TreePath(parentNode.getPath());
      if (parentNode.getLabel().toLowerCase().contains(filterText) ||
          node.getLabel().toLowerCase().contains(filterText)) {
        expandPath(model.isLeaf(node) ? parentPath : path);
      }
      else if (type != null && type.toLowerCase().contains(filterText)) {
        expandPath(parentPath);
      }
    }

    // Recurses through the model, so only children that survive the filter are visited.
    for (int i = 0; i < model.getChildCount(node); i++) {
      TreeType childNode = (TreeType)model.getChild(node, i);
      expandFilter(filterText, childNode);
    }
  }

  public void filter(String filterText) throws FilteredTreeException {
      filter(filterText, true);
  }

  /**
   * Returns early when the filter is unchanged: both null, or equal strings.
   */
  public void filter(String filterText, boolean updateUI) throws FilteredTreeException {
    FilteredTreeModel model = (FilteredTreeModel)getModel();

    String previousFilter = model.getFilter();
    if (previousFilter == null && filterText == null ||
        previousFilter != null && filterText != null &&
        previousFilter.equals(filterText)) {
      return;
    }

    model.setFilter(filterText);

    // If the new filter leaves no top-level nodes, the previous filter is restored and an
    // exception is thrown, so the user still sees a tree and can clear it.
    if (model.getChildCount(rootNode) == 0) {
      // reset filter so it can be cleared by user
      model.setFilter(previousFilter);
      throw new FilteredTreeException("tree filter miss");
    }

    if (filterText != null) {
      filterText = filterText.toLowerCase();
      expandFilter(filterText, rootNode);
    }
    else {
      // Clearing (null) resets the selection and all toggled paths, then expands each top-level
      // node so the tree reopens one level deep.
      clearSelection();
      clearToggledPaths();
      for (int i = 0; i < model.getChildCount(rootNode); i++) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)
            model.getChild(rootNode, i);
        TreePath tp = new TreePath(node.getPath());
        if (!isExpanded(tp)) {
          expandPath(tp);
        }
      }
    }

    // Callers can skip updateUI, for example when doing several changes in a row.
    if (updateUI) {
        updateUI();
    }
  }

  // Drag Source Methods
  public void dragGestureRecognized(DragGestureEvent dge) {
    // This list is used only for the log count. The drag carries the transferable subset of
    // getSelectedTreeTypesForTransfer, and no drag starts when that subset is empty.
    List<TreeType> sourceITs = getSelectedTreeTypes();
    LOG.debug("dragGestureRecognized. num selected icontypes: " + sourceITs.size());
    List<TreeType> validITs = TransferSupport.transferableTypes(getSelectedTreeTypesForTransfer());
    if (validITs.size() > 0) {
      autoScrollState = getAutoscrolls();
      // Autoscroll is off while dragging and is restored in dragDropEnd, or in the catch below if
      // startDrag fails.
      setAutoscrolls(false);
      try {
        TreeTypeTransferable itt = new TreeTypeTransferable(validITs);
        dge.startDrag(DragSource.DefaultCopyDrop, itt, this);
      }
      catch (Exception e) {
        LOG.error(e);
        setAutoscrolls(autoScrollState);
      }
    }
  }

  public void dragEnter(DragSourceDragEvent dsde) {
    LOG.debug("dragSourceEnter: " + dsde);
  }

  public void dragOver(DragSourceDragEvent dsde) {
    LOG.debug("dragSourceOver - checking native drag");
    // Checked on each drag move. Once checkNativeDrag starts a native drag, this listener removes
    // itself so later Java drag events no longer check.
    if (checkNativeDrag(dsde.getLocation(),
        (TreeTypeTransferable)dsde.getDragSourceContext().getTransferable())) {
      LOG.debug("disabling java drag - switched to native drag");
      dsde.getDragSourceContext().removeDragSourceListener(this);
    }
  }

  public void dropActionChanged(DragSourceDragEvent dsde) {
    LOG.debug("dropSourceActionChanged: " + dsde);
  }

  public void dragExit(DragSourceEvent dse) {
    LOG.debug("dragSourceExit - checking native drag");
    // Leaving the component runs the same native check as dragOver.
    if (checkNativeDrag(dse.getLocation(),
        (TreeTypeTransferable)dse.getDragSourceContext().getTransferable())) {
      LOG.debug("disabling java drag - switched to native drag");
      dse.getDragSourceContext().removeDragSourceListener(this);
    }
  }

  /**
   * Matched on the OS name prefix, so any name starting with "Windows" or "Mac" qualifies.
   */
  private static boolean isAsyncDnDSupported() {
    // current driver support only ID Windows and Mac OS X
    String os = System.getProperty("os.name");
      return (os.startsWith("Windows") || os.startsWith("Mac"));
  }

  /**
   * Proceeds only on the event thread, for a remote transfer whose native state is not DISABLED,
   * on a supported OS, with the cursor outside the main frame. Each item becomes a file
   * descriptor: a Car as its file named label + ".car", a CarAsset as its local fileInfo, and a
   * remote item through its portal.
   */
  private boolean checkNativeDrag(Point cursorLoc, TreeTypeTransferable itt) {
    boolean retval = false;
    // make sure native drag is allowed and EDT
    if (SwingUtilities.isEventDispatchThread() &&
        itt.getNativeDragState() != TreeTypeTransferable.NativeDragState.DISABLED &&
        itt.isRemoteTransfer() &&
        isAsyncDnDSupported() &&
        outsideMainFrame(cursorLoc)) {

      LOG.debug("checking native drag");

      List<SourceFileDescriptor> fileDescs = new ArrayList<SourceFileDescriptor>();
      Map<PortalAdapter, java.util.List<AssetInfo>> portalAssetInfos = new HashMap<PortalAdapter, java.util.List<AssetInfo>>();

      String os = System.getProperty("os.name");

      // for each iconType, determine whether it should produce a native drop
      for (TreeType sourceIT: itt.getTreeTypes()) {
        LOG.debug("checking sourceIT " + sourceIT.getLabel());
        if (sourceIT.getProperty("Car") != null) {
          Car car = (Car)sourceIT.getProperty("Car");
          File carFile = car.getFile();
          LOG.debug("car detected: " + carFile.getAbsolutePath());
          fileDescs.add(
              new SourceFileDescriptor(
                  FileUtils.safeURIName(sourceIT.getLabel()) + ".car",
                  new FileStreamProvider(carFile)
              ));

        }
        // we might need to check FileInfos here?
        else if (sourceIT.getProperty("CarAsset") != null) {
          LOG.debug("car asset detected");
          // A CarAsset without a fileInfo adds nothing to the drag.
          final LocalFileInfo cfi = (LocalFileInfo) sourceIT.getProperty("fileInfo");
          if (cfi != null) {
            fileDescs.add(new SourceFileDescriptor(cfi.getName(), new InputStreamProvider() {
              public InputStream openStream() throws IOException {
                return cfi.getInputStream();
              }

              public Long getLength() {
                return cfi.getLength();
              }
            }));
          }
        }
        else { // remote asset
          LOG.debug("portal asset detected");
          // The item's own "uid" is looked up as the resource and cast to PortalInstanceResource.
          String portalUID = (String) sourceIT.getProperty("uid");
          PortalInstanceResource pir = null;
          try {
            pir = (PortalInstanceResource) ResourceManager.getInstance().getResource(portalUID);
          }
          catch (ResourceException pre) {
            LOG.error(pre);
          }
          if (pir != null) {
            final PortalAdapter adapter = pir.getAdapter();
            // asset info
            if (sourceIT.getProperty("assetInfo") != null) {
              AssetInfo pai = (AssetInfo) sourceIT.getProperty("assetInfo");
              // Assets that are not exportable are left out.
              if (!pai.isExportable()) { // we only export exportable assets
                continue;
              }
              // Assets are grouped per adapter, so each portal runs a single export for all of its
              // assets.
              java.util.List<AssetInfo> pais = portalAssetInfos.get(adapter);
              if (pais == null) {
                pais = new ArrayList<AssetInfo>();
              }
              pais.add(pai);
              portalAssetInfos.put(adapter, pais);
            }
            else if (sourceIT.getProperty("fileInfo") != null) {
              // A remote file with no assetInfo is streamed by its path through a separate
              // provider.
              FileInfo fi = (FileInfo) sourceIT.getProperty("fileInfo");
              fileDescs.add(new SourceFileDescriptor(fi.getName(),
                  new PortalExportProvider(adapter, fi.getPath())));
            }
          }
        }
      }
      if (portalAssetInfos.size() > 0) {
        for (Map.Entry<PortalAdapter, java.util.List<AssetInfo>> entry: portalAssetInfos.entrySet()) {
          PortalAdapter adapter = entry.getKey();
          java.util.List<AssetInfo> pais = entry.getValue();
          // One asset is named after its title + ".car"; several share the bundle filename.
          // Example: two assets from portal A and one from B give A the bundle name and B
          // "<title>.car".
          String filename = (pais.size() == 1 ?
              FileUtils.safeURIName(pais.get(0).getTitle()) + ".car" :
              TransferSupport.getBundleFilename());
          UniquelyIdentifiable uids[] = pais.toArray(new UniquelyIdentifiable[pais.size()]);
          fileDescs.add(new SourceFileDescriptor(filename,
              new PortalExportProvider(adapter, uids)));
        }
      }

      // With at least one descriptor, the state becomes ENABLED and true is returned, so the
      // caller removes its drag listener.
      if (fileDescs.size() > 0) {
        LOG.debug("initializing native drag for " + fileDescs.size() + " items");
        DragDropSource dragSource = DragDropSource.create(fileDescs);
        itt.setNativeDragState(TreeTypeTransferable.NativeDragState.ENABLED); // for bundle case
        retval = true;

        // The completion callbacks only log; cancel and error leave the tree state untouched.
        dragSource.startDragDrop(3, new DnDCompletionCallback() {
          public void sourceCopied(DnDCompletionEvent event) {
            LOG.debug("native copy complete");  // todo: -- metrics, notification
          }

          public void sourceMoved(DnDCompletionEvent event) {
            LOG.debug("native move complete");   // todo: -- metrics, notification
          }

          public void canceled(DnDCompletionEvent event) {
            // user cancelled drop
            LOG.debug("native drag canceled");
          }

          public void onError(DnDCompletionEvent event) {
            LOG.error("native drag error", event.getException());
            // todo: -- metrics, notification
          }
        }
                );
      }
      else {
        LOG.debug("No valid source file descriptors found. Disabling native drag.");
        // DISABLED makes every later dragOver and dragExit skip the whole check for this
        // transferable.
        itt.setNativeDragState(TreeTypeTransferable.NativeDragState.DISABLED);
      }
    }
    else {
      LOG.debug("skipping check");
    }
    return retval;
  }

  /**
   * A point on the frame edge counts as outside. Example: a frame at (100,100) sized 800x600
   * treats x=100 and x=900 as outside, and x=899 as inside.
   */
  private boolean outsideMainFrame(Point cursorLoc) {
    Window mainFrame = Launcher.getMainFrame().getFrame();
    Point frameLoc = mainFrame.getLocation();
    Dimension frameSize = mainFrame.getSize();
    boolean outside = cursorLoc.x <= frameLoc.x ||
        cursorLoc.y <= frameLoc.y ||
        cursorLoc.x >= frameLoc.x + frameSize.width ||
        cursorLoc.y >= frameLoc.y + frameSize.height;
    LOG.debug("outside frame: " + outside);
    return outside;
  }

  public void dragDropEnd(DragSourceDropEvent dsde) {
    LOG.debug("dragSourceDropEnd: " + dsde);
    // Puts back the autoscroll setting saved in dragGestureRecognized.
    setAutoscrolls(autoScrollState);
  }

  // Drop Target Methods
  public void dragEnter(DropTargetDragEvent dtde) {
    // Every drop-target callback here rejects the drag or the drop, so this tree never accepts a
    // drop, including one dragged from itself.
    LOG.debug("dragTargetEnter: " + dtde.getCurrentDataFlavors());
    LOG.debug("dragTargetEnter: " + dtde.getLocation());
    // disable java dnd in this tree
    dtde.rejectDrag();
  }

  public void dragOver(DropTargetDragEvent dtde) {
    LOG.debug("dragTargetOver: " + dtde.getLocation());
    // disable java dnd in this tree
    dtde.rejectDrag();
  }

  public void dropActionChanged(DropTargetDragEvent dtde) {
    LOG.debug("dropTargetActionChanged: " + dtde);
    dtde.rejectDrag();
  }

  public void dragExit(DropTargetEvent dte) {
    LOG.debug("dragTargetExit: " + dte.getDropTargetContext().getComponent());
  }

  public void drop(DropTargetDropEvent dtde) {
    LOG.debug("drop: " + dtde);
    dtde.rejectDrop();
  }

  public void setCursor(Cursor cursor) {
    LOG.debug("setting cursor from base tree");
    super.setCursor(cursor);
  }

  /**
   * Starts background loads for the given nodes and returns their futures. When recurse is true,
   * lazy descendants are loaded too, without expanding or waiting. When wait is true, the nodes
   * stay marked as waiting until every job, including descendant jobs, finishes; then they are
   * optionally expanded and edtCallback runs on the event thread.
   */
  public java.util.List<Future> loadNodes(final boolean recurse,
                                          final boolean forceReload,
                                          final boolean expandPath,
                                          boolean wait,
                                          final Runnable edtCallback,
                                          final TreeType ... nodes) {
    // Must run on the event thread because it changes node state and calls the model; anywhere
    // else it throws with the caller's stack trace.
    if (!SwingUtilities.isEventDispatchThread()) {
      StringWriter sw = new StringWriter();
      new Throwable().printStackTrace(new PrintWriter(sw));
      throw new RuntimeException("NOT INVOKED FROM EDT!!! " + sw.toString());
    }
    final List<Future> lazyJobs = new Vector<Future>();
    for (TreeType it: nodes) {
      boolean recursivelyLoaded = false;
      // Only lazy nodes that are unloaded, or any lazy node when forceReload is set, get a job.
      // Each job is paired with a LOGO_ON event here and a LOGO_OFF in done().
      if (it instanceof LazyLoadTreeType &&
          (forceReload || !((LazyLoadTreeType)it).isLoaded())) {
        LazyLoader ll = new LazyLoader<TreeModel>((LazyLoadTreeType)it,
                                                  recurse, expandPath);
        it.setWaiting(true);
        ((DefaultTreeModel) getModel()).nodeChanged(it);

        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);

        lazyJobs.add(ll);
        ll.execute();

        // A recursive type loads its whole subtree in a single load call, so its descendants are
        // not searched and scheduled separately.
        if (recurse && it instanceof RecursiveLoadTreeType) {
          recursivelyLoaded = true;
        }
      }
      else if (wait) {
        // we need to show the waiting state right away
        // so we prevent double-expand but not subsequent
        // operations
        it.setWaiting(true);
        ((DefaultTreeModel) getModel()).nodeChanged(it);
      }

      if (recurse && !recursivelyLoaded) {
        List<LazyLoadTreeType> lazyNodes = findLazyNodes(it);
        if (lazyNodes.size() > 0) {
          lazyJobs.addAll(loadNodes(true, forceReload, false, false, null,
                                    lazyNodes.toArray(new TreeType[lazyNodes.size()])));
        }
      }
    }

    // Clears the waiting flag only on the nodes passed in; descendant nodes are cleared by their
    // own jobs.
    final Runnable stopWaiting = () -> {
      for (TreeType node : nodes) {
        if (node.isWaiting()) {
          node.setWaiting(false);
          ((DefaultTreeModel) getModel()).nodeChanged(node);
          TreePath tp = new TreePath(node.getPath());
          if (expandPath && !isExpanded(tp)) {
            expandPath(tp);
          }
        }
      }
    };

    // With jobs pending, waiting moves to a helper thread. With none, the callbacks run at once,
    // since this is already the event thread.
    if (wait) {
      if (lazyJobs.size() > 0) {
        Runnable waitloop = () -> {
          boolean loaded = false;
          // The check runs while holding nodeLock, and done() clears the flag before it takes the
          // lock to notify. So a job that finishes between the check and wait() still wakes this
          // loop.
          synchronized (nodeLock) {
            while (!loaded) {
              loaded = true;
              for (Future job : lazyJobs) {
                // a job is through once its done() has added what it loaded
                if (((LazyLoader) job).it.isWaiting()) {
                  loaded = false;
                  break;
                }
              }
              if (!loaded) {
                try {
                  // An interrupt is logged and the loop checks again, so the wait continues until
                  // every job node stops waiting.
                  nodeLock.wait();
                }
                catch (InterruptedException e) {
                  LOG.warn(e);
                }
              }
            }
          }
          SwingUtilities.invokeLater(stopWaiting);
          if (edtCallback != null) {
            SwingUtilities.invokeLater(edtCallback);
          }
        };
        // A separate thread keeps the event thread free. Both callbacks are queued back onto the
        // event thread, with stopWaiting first.
        Thread t = new Thread(waitloop);
        t.start();
      }
      else {
        stopWaiting.run();
        if (edtCallback != null) {
          edtCallback.run();
        }
      }
    }
    return lazyJobs;
  }

  /**
   * Leaves out the subtrees of RecursiveLoadTreeType nodes, since those load their own
   * descendants.
   */
  protected static List<LazyLoadTreeType> findLazyNodes(TreeType ... parents) {
    return findLazyNodes(false, parents);
  }

  /**
   * Depth-first. Example: parent P with child A (lazy and RecursiveLoad) and grandchild B (lazy)
   * gives [A] when findRecursiveTypes is false, and [A, B] when it is true.
   */
  protected static List<LazyLoadTreeType> findLazyNodes(boolean findRecursiveTypes,
                                                        TreeType ... parents) {
    List<LazyLoadTreeType> lazyNodes = new ArrayList<LazyLoadTreeType>();
    for (TreeType parent: parents) {
      for (int i = 0; i < parent.getChildCount(); i++) {
        TreeType child = (TreeType)parent.getChildAt(i);
        if (child instanceof LazyLoadTreeType) {
          lazyNodes.add((LazyLoadTreeType) child);
        }
        if (child.getChildCount() > 0 &&
            (findRecursiveTypes || !(child instanceof RecursiveLoadTreeType))) {
          lazyNodes.addAll(findLazyNodes(findRecursiveTypes, child));
        }
      }
    }
    return lazyNodes;
  }

  /**
   * No-op hook that runs on the event thread with a load's non-null result. The last flag says
   * whether one recursive load produced the whole subtree.
   */
  protected void lazyLoadComplete(LazyLoadTreeType node, Object loadContents, boolean expandPath, boolean recursivelyLoaded) {
  }

  class LazyLoader<T> extends SwingWorker<T, Object> {

    private boolean expandPath;
    private boolean recurse;
    /**
     * Read directly by loadNodes' wait loop to see whether this job is still waiting.
     */
    private LazyLoadTreeType<T> it;

    protected LazyLoader(LazyLoadTreeType<T> it, boolean recurse, boolean expandPath) {
      this.it = it;
      this.recurse = recurse;
      this.expandPath = expandPath;
    }

    /**
     * Runs off the event thread. Recursive types load their subtree in one call when recurse is
     * set; all others use the plain load.
     */
    @Override
    protected T doInBackground() throws Exception {
      T retval;
      if (recurse && it instanceof RecursiveLoadTreeType) {
        retval = (T) ((RecursiveLoadTreeType) it).load(recurse);
      }
      else {
        retval = it.load();
      }
      return retval;
    }

    @Override
    protected void done() {
      try {
        // get() rethrows a load failure wrapped in an exception, which the catch below logs with
        // its stack trace.
        T loadContents = get();
        // A null result is logged and the completion hook is skipped.
        if (loadContents == null) {
          LOG.error("Lazy loader returned null!");
        }
        else {
          lazyLoadComplete(it, loadContents, expandPath,
              recurse && it instanceof RecursiveLoadTreeType);
          LOG.debug("Loaded lazy node " + it.toString());
        }
      }
      catch (Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        LOG.error(sw.toString(), e);
      }
      finally {
        it.setWaiting(false);
        ((DefaultTreeModel) getModel()).nodeChanged(it);
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
        synchronized (nodeLock) {
          nodeLock.notifyAll();
        }
      }
    }
  }

  public void treeWillExpand(TreeExpansionEvent treeExpansionEvent) throws
      ExpandVetoException {
    // Expanding an unloaded lazy node is vetoed while its load starts with expand and wait
    // enabled; stopWaiting then expands it once the load is done. The waiting check stops a second
    // click from starting a second load.
    TreePath path = treeExpansionEvent.getPath();
    TreeType it = (TreeType)path.getLastPathComponent();

    // veto if node is non-null, is a lazy load, not loaded and not waiting
    if (it != null && it instanceof LazyLoadTreeType &&
        !((LazyLoadTreeType)it).isLoaded() &&
        !it.isWaiting()) {
      loadNodes(false, false, true, true, null, it);
      throw new ExpandVetoException(treeExpansionEvent);
    }
  }

  public void treeWillCollapse(TreeExpansionEvent treeExpansionEvent) throws
      ExpandVetoException {
    // Collapsing unloads every lazy descendant, including those inside recursive subtrees, and
    // then the node itself. A later expand reloads it through treeWillExpand.
    TreePath path = treeExpansionEvent.getPath();
    TreeType it = (TreeType)path.getLastPathComponent();

    if (it != null) {

      // unload all lazy nodes under this node
      for (LazyLoadTreeType lltt : findLazyNodes(true, it)) {
        lltt.unload();
      }

      // unload this node
      if (it instanceof LazyLoadTreeType) {
        ((LazyLoadTreeType)it).unload();
      }
    }
  }

  public static void main(String[] args) throws Exception {
    final ThreadGroup t = new ThreadGroup("yo");
    final ThreadGroup t2 = new ThreadGroup("yo");

    System.out.println(t);
    System.out.println(t2);
    System.out.println(t.equals(t2));
  }

}
