/*
 * Shows the configuration files of each opened server resource as a tree and sends a bus event
 * when a file leaf is selected. A resource-open or config-refresh event starts a background fetch
 * of the adapter's config map. When the fetch finishes, addConfigTree drops any top-level branch
 * with the same uid and rebuilds it through buildSubTree and addSubTree. Close and remove events
 * drop the matching top-level branch, modify events relabel it, and remove-all installs a fresh
 * model. Selection changes pass through valueChanged to notifyNodeSelected, which sends
 * CONFIG_SHOW with the server uid and the chosen node.
 */
package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ServerResource;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingWorker;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>ConfigTree</code> is the visual representation of configuration file structure.
 * Folder nodes are added to the tree whenever a resource is opened and 
 * removed when the resource is closed.  File leaf nodes may be selected to edit and save the configuration file. 
 *
 * @see com.lannobex.portalspy.tree.BaseTree
 * 
 */

@SuppressWarnings("serial")
public class ConfigTree extends BaseTree implements BusListener, TreeSelectionListener {
    private static final Log LOG = LogFactory.getLog(ConfigTree.class);
    
    /**
     * handleEvent has a case for each type in this set, and listenForEvents hands the set to the
     * bus.
     */
    private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(BusEvent.Type.CONFIG_REFRESH,
                                                                              BusEvent.Type.RESOURCE_REMOVE,
                                                                              BusEvent.Type.RESOURCE_CLOSE,
                                                                              BusEvent.Type.RESOURCE_MODIFY,
                                                                              BusEvent.Type.RESOURCE_OPEN,
                                                                              BusEvent.Type.RESOURCE_REMOVEALL);
    /**
     * Holds the last leaf named properties.txt or vgncfg.properties seen by addSubTree, and
     * addConfigTree selects it after a build. It is never reset, so it keeps its value from one
     * load to the next.
     */
    private TreeNode initialNode;
        
    public ConfigTree() {        
        setCellRenderer(new ConfigTreeRenderer());        
        addTreeSelectionListener(this);
        
        // The menu items are created once here and are only attached to the popup while it is
        // showing.
        final JMenuItem diffItem = new JMenuItem("Compare Files");
        diffItem.addActionListener(e -> doDiff());

        final JMenuItem diffDirItem = new JMenuItem("Compare");
        diffDirItem.addActionListener(e -> doDirDiff(Constants.Mode.CONFIGURE));

        final JMenuItem historyItem = new JMenuItem("History");
        historyItem.addActionListener(e -> doHistory());
        
        final JMenuItem refreshItem = new JMenuItem("Refresh");
        // The refresh item sends CONFIG_REFRESH, which this tree also handles, so the server under
        // the popup is fetched again and its branch is replaced.
        refreshItem.addActionListener(e -> {
            ServerResource targetPortal = getPopupServer();
            if (targetPortal != null) {
                Bus.getInstance().sendEvent(BusEvent.Type.CONFIG_REFRESH, "portalResource", targetPortal);
            }
        });

        // The menu is rebuilt on each showing, and an item is added only if its check passes at
        // that moment. Items appear in the order of these checks.
        popup.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                if (validatePortal()) {
                    popup.add(refreshItem);
                }
                if (validateDiff()) {
                    popup.add(diffItem);
                }
                if (validateDiffDir()) {
                    popup.add(diffDirItem);
                }
                if (validateHistory()) {                    
                    popup.add(historyItem);
                }
                if (validateTransfer()) {
                    popup.add(xferMenu);
                }
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Emptying the menu on hide means the next showing holds only the items whose
                // checks pass at that time.
                popup.removeAll();
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        
        // Registration relies on listenOnEDT returning true, so handleEvent runs on the Swing
        // thread and may change the tree directly.
        Bus.getInstance().addListener(this);
    }

    @Override
    protected void checkPopup(MouseEvent e) {
        // popupPath is stored for the validate checks and getPopupServer, and is null when the
        // click misses every row.
        popupPath = getPathForLocation(e.getX(), e.getY());
        if (validatePopup()) {
            LOG.debug("popup trigger");
            // A right-click on an unselected row extends the selection if Ctrl is down, or Meta on
            // a Mac, and otherwise replaces it. A right-click on a row that is already selected
            // keeps the whole selection, so the menu actions apply to all of it.
            if (!isPathSelected(popupPath)) {
                if (e.isControlDown() || (System.getProperty("os.name").startsWith("Mac") && e.isMetaDown())) {
                    addSelectionPath(popupPath);
                } else {
                    clearSelection();
                    setSelectionPath(popupPath);
                }
            }
            popup.show((JComponent)e.getSource(), e.getX(), e.getY());
            e.consume();
        }
    }
    
    /**
     * The popup opens only when at least one item would be added. It uses the same checks as
     * popupMenuWillBecomeVisible.
     */
    protected boolean validatePopup() {
        return (validatePortal() || validateDiff() || validateDiffDir() || validateHistory() || validateTransfer());
    }
	
    /**
     * Replaces the config info of the given resource in our tree once it has been loaded.
     * It is run on the Swing EDT.
     */
	
    private void addConfigTree(String portalID, String displayName, Map configInfo) {
        clearFilter();
        DefaultTreeModel model = (DefaultTreeModel)getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
        // An existing branch whose uid matches portalID is removed, so a reload replaces the
        // server's files instead of adding a second copy.
        for (int i = 0; i < root.getChildCount(); ++i) {
            TreeType iconType = (TreeType)root.getChildAt(i);
            if ("portal".equals(iconType.getTypeKey())) {
                String oldPortalID = (String)iconType.getProperty("uid");
                if (oldPortalID != null && oldPortalID.equals(portalID)) {
                    root.remove(i);
                }
            }
        }

        // The new branch is inserted at index 0, so the server loaded most recently appears first.
        TreeType portalTreeType = new TreeType("portal");
        portalTreeType.setLabel(displayName);
        portalTreeType.setProperty("uid", portalID);
        model.insertNodeInto(portalTreeType, rootNode, 0);

        // Maps a file name to a node type. For example "web.xml" or "a.pbd" gives xml,
        // "x.properties" gives props, and "java.policy" gives textfile. "properties.txt" gives
        // newdoc, because it does not end in .properties, and any other name gives config.
        TypeFromLabel typeConverter = new TypeFromLabel() {
            public String getType(String label) {
                String typeKey = "config";
                if (label.endsWith(".xml") || label.endsWith(".pbd")) {
                    typeKey = "xml";
                } else if (label.endsWith(".properties")) {
                typeKey = "props";
                } else if (label.endsWith(".policy")) {
                typeKey = "textfile";
                } else if (label.equals("properties.txt")) {
                    typeKey = "newdoc";
                }
                return typeKey;
            }
        };
        
        // Each top-level value of configInfo is cast to a Map by buildSubTree, and each becomes a
        // folder under the server branch.
        for (String key : (Set<String>)configInfo.keySet()) {
            portalTreeType.add(buildSubTree(portalID, configInfo, key, typeConverter));
        }
        
        TreePath configPath = new TreePath(model.getPathToRoot(portalTreeType));
        expandPath(configPath);

        // After the build, the remembered properties file is selected, which fires valueChanged
        // and shows that file.
        if (initialNode != null) {
            TreePath path = new TreePath(((DefaultTreeModel)getModel()).getPathToRoot(initialNode));
            setSelectionPath(path);
        }
        
        updateUI();

        // CONFIG_AVAILABLE is sent only after the new branch is in the model.
        Bus.getInstance().sendEvent(BusEvent.Type.CONFIG_AVAILABLE);
    }


    private TreeType buildSubTree(String portalID, Map configInfo, String keyname, TypeFromLabel converter) {
        TreeType node = new TreeType(keyname, "folder");
        addSubTree(portalID, node, (Map)configInfo.get(keyname), converter);
        
        return node;
    }
    
    private void addSubTree(String portalID, DefaultMutableTreeNode parent, Map<String,? extends Object> data, TypeFromLabel typeConverter) {
        // Keys are copied into a TreeSet, so siblings appear in alphabetical order whatever the
        // order of the map. A Map value becomes a folder and is filled by recursion, and any other
        // value is cast to FileInfo.
        for (String key : new TreeSet<String>(data.keySet())) {
            Object value = data.get(key);
            TreeType node;
            if (value instanceof Map) {
                node = new TreeType(key, typeConverter.getFolderType());
                addSubTree(portalID, node, (Map)value, typeConverter);
            } else {
                FileInfo fi = (FileInfo)value;                
                String filename = FileUtils.getFileName(key);
                TreeType it;                
                if (fi.getPath().endsWith("/Generic/VgnExtTemp/Generic/DATA")) {
                    // changing "filename" for VgnExtTemp's fake Generic/DATA document to something more helpful
                    it = new TreeType("VgnExtTemplating Generic Resource", "props");
                } else {
                    it = new TreeType(filename, typeConverter.getType(filename));
                }                
                // The fileInfo property is what notifyNodeSelected checks to treat a node as a
                // file. The uid property ties the leaf to its server.
                it.setProperty("fileInfo", fi);
                it.setProperty("uid", portalID);
                node = it;
                if ("properties.txt".equals(filename) || "vgncfg.properties".equals(filename)) {
                    this.initialNode = node;
                }
            }
            parent.add(node);
        }        
    }
    
    private void displayInstance(final ServerResource sr) {
        // The config fetch runs off the Swing thread, and done() runs on it, so addConfigTree can
        // change the tree safely from there. An exception thrown by the fetch comes back out of
        // get() and is only logged, which leaves the old branch in place.
        SwingWorker worker = new SwingWorker<Map,Object>() {
            @Override
            protected Map doInBackground() throws Exception {
                return sr.getAdapter().getConfigInfo();
            }
            @Override
            protected void done() {
                try {
                    Map configInfo = (Map)get(); 
                    addConfigTree(sr.getUID(), sr.getDisplayName(), configInfo);
                    Bus.getInstance().sendEvent(BusEvent.Type.CONFIG_REFRESH_COMPLETE);
                } catch (Exception e) {
                    LOG.error(e);
                } finally {
                    // LOGO_ON is sent before execute and LOGO_OFF in finally, so the two are
                    // always sent as a pair, even when the load fails.
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }
            }            
        };
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        worker.execute();
    }
    
    
    
    /***************************************
     * Implementation of BusListener methods
     ***************************************/
    
    
	public void handleEvent(BusEvent event) {
	    switch (event.getType()) {
	        case RESOURCE_OPEN:
	            // Only resources whose declared type is a ServerResource are shown. Other resource
	            // types are ignored here.
	            if (ServerResource.class.isAssignableFrom((Class)event.getArg("portalResourceType"))) {
	                ServerResource sr = (ServerResource)event.getArg("portalResource");
	                displayInstance(sr);
	            }
                break;
	            
            // A refresh reloads the given resource through the same background path as an open.
            case CONFIG_REFRESH:
                PortalInstanceResource pir = (PortalInstanceResource)event.getArg("portalResource");
                displayInstance(pir);
                break;
                
	        // All three events look for top-level branches by uid. Close and remove drop a
	        // matching branch, while modify only copies the resource's new display name onto the
	        // label when it has changed.
	        case RESOURCE_CLOSE:
	        case RESOURCE_REMOVE:
	        case RESOURCE_MODIFY:
                String uid = (String)event.getArg("uid");
                for (int i = 0; i < rootNode.getChildCount(); ++i) {
                    TreeType iconType = (TreeType)rootNode.getChildAt(i);
                    String nodeID = (String)iconType.getProperty("uid");
                    if (nodeID != null && nodeID.equals(uid)) {
                        if (event.getType() == BusEvent.Type.RESOURCE_MODIFY) {
                            PortalResource pr = (PortalResource)event.getArg("portalResource");
                            if (!iconType.getLabel().equals(pr.getDisplayName())) {
                                iconType.setLabel(pr.getDisplayName());
                            }
                        } else {
                            rootNode.remove(i);
                        }
                    }
                }
	            updateUI();
                break;
                
            case RESOURCE_REMOVEALL:
                // Remove-all replaces both the root and the model instead of removing children one
                // by one.
                rootNode = new TreeType();
                setModel(new FilteredTreeModel(rootNode));
                updateUI();
	    }

	}

	public boolean listenOnEDT() {
		return true;
	}

	public EnumSet<BusEvent.Type> listenForEvents() {
		return SUPPORTED_EVENTS;
	}

	/***************************************
	 * Implementation of TreeSelectionListener method
	 **************************************/
	
	public void valueChanged(TreeSelectionEvent e) {
		// The lead path is null when the selection is cleared, and then nothing is sent.
		TreePath selectionPath = e.getNewLeadSelectionPath();
		if (selectionPath != null) {
		    notifyNodeSelected(selectionPath);
		}
	}

	private void notifyNodeSelected(TreePath path) {
		TreeType selected = (TreeType)path.getLastPathComponent();
	    if (selected != null) {
	    	String typekey = selected.getTypeKey();	    	
	        if (selected.getProperty("fileInfo") != null) {
	        	// Path component 0 is the hidden root and component 1 is the server branch, so the
	        	// uid is read from the branch and not from the leaf.
	        	TreeType treetop = (TreeType)path.getPathComponent(1);
	        	String portalID = (String)treetop.getProperty("uid");
	            LOG.debug("Got file path: " + ((FileInfo)selected.getProperty("fileInfo")).getPath() + " from portal ID " + portalID );
	            BusEvent event = new BusEvent(BusEvent.Type.CONFIG_SHOW);	            
	            event.setArg("uid", portalID);
	            // A newdoc leaf such as properties.txt is sent as a clone retyped to props, so the
	            // node in the tree keeps its own type. The clone gets the original's parent so
	            // that the receiver can still walk up from it.
	            if (typekey.equals("newdoc")) {
		   	            TreeType clone = (TreeType)selected.clone();
		   	            clone.setParent((MutableTreeNode)selected.getParent());
		   	            clone.setTypeKey("props", false);
		   	            event.setArg("treeType", clone );
	            } else {
	            	event.setArg("treeType", selected );
	            }
	            Bus.getInstance().sendEvent(event);
	        }
	    }
	}
	
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// A drag is accepted only if it offers one of the tree-node flavors, and then only as a
		// copy.
		if (!(dtde.isDataFlavorSupported(TreeTypeTransferable.LOCAL_FLAVOR) || dtde.isDataFlavorSupported(TreeTypeTransferable.SERIAL_FLAVOR))) {
			dtde.rejectDrag();
		} else {
			dtde.acceptDrag(DnDConstants.ACTION_COPY);
		}
	}
	
}
