/*
 * Shows the web content dependencies of each opened server as a tree, reusing ManageTree's display
 * and popup behaviour. displayServer fetches the adapter's dependency list in the background. A
 * non-empty list goes to addServerTree, which replaces the server's branch and builds nodes
 * through addServerSubTree. An empty list disables the Sites tab of the enclosing tabbed pane when
 * no more than one server is open. Asset nodes are DependencyTreeType instances that can fetch
 * their children later, CAR and directory resources are ignored, and validateExpire decides
 * whether the selection can be expired.
 */
package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.resource.DirResource;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.ServerResource;
import com.lannobex.portalspy.resource.WEMResource;
import com.lannobex.portalspy.milalix.Events;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>DependencyTree</code> is the visual representation of web content management data.
 * Folder nodes are added to the tree whenever a resource is opened and 
 * removed when the resource is closed.  The leaf node, file, may be selected to edit and save the content file. 
 *
 * @see com.lannobex.portalspy.tree.BaseTree
 * 
 */


@SuppressWarnings("serial")
public class DependencyTree extends ManageTree {
    private static final Log LOG = LogFactory.getLog(DependencyTree.class);
	
	
    private void addServerTree(ServerResource sr, String displayName, List depInfo) {
        // we want to completely remove the old tree for this portalID, and then add a new one        
        String portalID = sr.getUID();
        clearFilter();
        DefaultTreeModel model = (DefaultTreeModel)getModel();
        TreeType root = (TreeType)model.getRoot();
        // A branch whose uid matches this server is removed first, so a reload replaces the
        // server's tree instead of adding a second copy.
        for (int i = 0; i < root.getChildCount(); ++i) {
            TreeType iconType = (TreeType)root.getChildAt(i);
            if ("portal".equals(iconType.getTypeKey())) {
                String oldPortalID = (String)iconType.getProperty("uid");
                if (oldPortalID != null && oldPortalID.equals(portalID)) {
                    root.remove(i);
                }
            }
        }

        
        // The new branch is placed at index 0, so the server loaded most recently appears first.
        TreeType portalTreeType = new TreeType(displayName, "portal");
        portalTreeType.setProperty("uid", portalID);
        model.insertNodeInto(portalTreeType, rootNode, 0);
        
        // A childless "Sites" asset becomes an unloaded lazy node whose site UID is its own UID.
        // When it is expanded later, its content is fetched in the context of that site. Every
        // other entry is built by addServerSubTree with recursivelyLoaded set to false.
        for (Object obj : depInfo) {
            if (!((obj instanceof AssetInfo) && "Sites".equals(((AssetInfo)obj).getType())
                 && ((AssetInfo)obj).getChildren().size() == 0)) {
                addServerSubTree(portalTreeType, obj, sr, false);
            } else {
                // special handling for leaf node Sites -- these are lazy loaded
                AssetInfo assetInfo = (AssetInfo)obj;
                TreeType assetTreeType = new DependencyTreeType(assetInfo.getTitle(), assetInfo.getType(), sr.getAdapter());
                assetTreeType.setProperty("assetInfo", assetInfo);
                assetTreeType.setProperty(DependencyTreeType.SITE_UID, assetInfo.getUID());
                assetTreeType.setProperty("uid", portalID);
                portalTreeType.add(assetTreeType);
            }
        }
        
        // The new branch is expanded, the first row is selected and the branch is scrolled into
        // view.
        TreePath firstLevel = new TreePath(model.getPathToRoot(portalTreeType));        
        expandPath(firstLevel);
        setSelectionRow(0);
        scrollPathToVisible(firstLevel);
        
        updateUI();
    }    
    
    protected void addServerSubTree(TreeType parent, Object child, ServerResource sr, boolean recursivelyLoaded) {
        if (!(child instanceof AssetInfo)) {
            // Entries that are not AssetInfo are built by ManageTree's version of this method.
            super.addServerSubTree(parent, child, sr, recursivelyLoaded);
        } else {
        	AssetInfo assetInfo = (AssetInfo)child;
        	TreeType assetTreeType = new DependencyTreeType(assetInfo.getTitle(), assetInfo.getType(), sr.getAdapter(), recursivelyLoaded);
        	assetTreeType.setProperty("assetInfo", assetInfo);
        	String serverID = sr.getUID();
        	assetTreeType.setProperty("uid", serverID);
        	// A node inherits its parent's site UID, so every node below a site loads its children
        	// in that site's context.
        	if (parent.getProperty("siteUID") != null) {
        	    assetTreeType.setProperty(DependencyTreeType.SITE_UID, parent.getProperty(DependencyTreeType.SITE_UID)); 
        	}
        	// When the asset type has no icon of its own, the node is retyped. Exportable assets
        	// on a WEM resource become newdoc, and all other assets become file.
        	if (assetTreeType.getSmallIcon() == null) {
        	    if ((sr instanceof WEMResource) && assetInfo.isExportable()) {
        	        assetTreeType.setTypeKey("newdoc", false);
        	    } else {
        	        assetTreeType.setTypeKey("file", false);
        	    }
        	}
        	parent.add(assetTreeType);
        	// A primary file is added as a newdoc leaf carrying fileInfo and the server uid, so
        	// selecting it opens that file.
        	FileInfo fi = assetInfo.getPrimaryFile();
        	if (fi != null) {
        		TreeType fiTreeType = new TreeType(fi.getName(), "newdoc");
        		fiTreeType.setProperty("fileInfo", fi);
        		fiTreeType.setProperty("uid", sr.getUID());
        		assetTreeType.add(fiTreeType);
        	}
            // Children that arrived with the asset are built by recursion, passing the same
            // recursivelyLoaded flag down.
            for (Object grandchild : assetInfo.getChildren()) {
                addServerSubTree(assetTreeType, grandchild, sr, recursivelyLoaded);
            }
            // a node that came with its children (a page's portlets, a theme's styles) shows them when expanded
            ((DependencyTreeType)assetTreeType).setLoaded(recursivelyLoaded || assetTreeType.getChildCount() > 0);
        }
    }

    
    protected void displayServer(final ServerResource sr, final String displayName) {
        SwingWorker worker = new SwingWorker<List,Object>() {
            @Override
            protected List doInBackground() throws Exception {
                return sr.getAdapter().getDependencyInfo();
            }
            @Override
            protected void done() {
                try {
                    List depInfo = (List)get(); 
                    // An empty list means the server returned no dependency data.
                    if (depInfo.size() > 0) {
                        addServerTree(sr, displayName, depInfo);
                        Events.showServer(sr);
                        Bus.getInstance().sendEvent(BusEvent.Type.ASSET_REFRESH_COMPLETE);
                    } else {
                        // If more than one WEM or portal instance is open, the tabs are left as
                        // they are.
                        int openPortals = ResourceManager.getInstance().listOpenResources(WEMResource.class,PortalInstanceResource.class).size();
                        if (openPortals > 1) {
                            return;
                        }
                        /*
                        | Behavior for no dependency tree connection
                        | Unselect the "Sites" tab tree
                        | Select the first available tree tab
                        */ 
                        Container c = getParent();                        
                        // The method walks up the parent chain to the first JTabbedPane, disables
                        // its Sites tab, selects the first tab that is still enabled, and stops.
                        while (c != null) {
                            if (c instanceof JTabbedPane) {                            
                                JTabbedPane tabs = (JTabbedPane)c;
                                // The default is used only when no tab is titled "Sites". For tabs
                                // "Config" and "Sites", the loop finds index 1 anyway.
                                int sitesTab = 1; // arbitrary default
                                for (int i = 0; i < tabs.getTabCount(); i++) {                                
                                    if ("Sites".equals(tabs.getTitleAt(i))) {
                                        sitesTab = i;   
                                        break;
                                    }
                                }                            
                                tabs.setEnabledAt(sitesTab, false);                             
                                for (int i = 0; i < tabs.getTabCount(); i++){                                
                                    if (tabs.isEnabledAt(i)) {
                                        tabs.setSelectedIndex(i);
                                        break;
                                    }
                                }
                                break;                                                                
                            }                            
                            c = c.getParent();
                        }
                    }
                } catch (Exception e) {
                    LOG.error(e);
                } finally {
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }
            }            
        };
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
        worker.execute();        
    }
    
    
    protected void displayCAR(PortalCARResource pcr) {
        // no-op for dependency tree
    }

    protected void displayDir(DirResource dr) {
        // no-op for dependency tree
    }
    
    /**
     * Returns true only when the popup row is part of the selection and every selected node holds
     * an expirable AssetInfo. In that case uidsToExpire collects their UIDs. For example, two
     * expirable assets plus a folder give false and a null uidsToExpire.
     */
    protected boolean validateExpire() {
        boolean retval = false;
        if (popupPath != null && isRowSelected (getRowForPath(popupPath))) {
        	// allow for multiple selection
	        uidsToExpire = new ArrayList<String>();
            retval = true;
            // getSelectionPaths has at least one entry here, because the popup row was checked to
            // be selected.
            for (TreePath tp : getSelectionPaths()) {
                TreeType tt = (TreeType)tp.getLastPathComponent();
                AssetInfo ai = (AssetInfo)tt.getProperty("assetInfo");
                if ((ai != null) && (ai.isExpirable())) {
                    uidsToExpire.add(ai.getUID());
                } else {
                    uidsToExpire = null;
                    retval = false;
                    break;
                }
            }
        }
        return retval;
    }    

}
