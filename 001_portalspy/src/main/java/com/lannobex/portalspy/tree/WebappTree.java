/*
 * Shows a server's webapps as a tree. displayServer fetches the webapp list on a background
 * worker, then builds a "portal" node for the server on the event thread, with category folders
 * and webapp nodes under it. addServerSubTree turns each AssetInfo and its children into
 * WebappTreeType nodes, and hands other child types to the superclass. Logo on and off events mark
 * the start and end of each load. CAR and directory resources are not shown.
 */
package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.resource.DirResource;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.ServerResource;
import com.lannobex.portalspy.resource.WEMMgmtResource;
import com.lannobex.portalspy.resource.WEMResource;
import com.lannobex.portalspy.milalix.Events;

import java.util.Iterator;
import java.util.List;

import javax.swing.SwingWorker;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A tree for displaying the webapps of a server.
 */
public class WebappTree extends ManageTree {
    
    private static final Log LOG = LogFactory.getLog(WebappTree.class);
    
    /**
     * Only one portal node per server is kept: the old node whose "uid" matches is removed before
     * the new one is built. Every asset node carries both "assetInfo" and the server "uid".
     */
    private void addServerTree(final ServerResource server, final String displayName, final List<AssetInfo> webappInfo) {
        
        String serverID = server.getUID();
        clearFilter();
        DefaultTreeModel model = (DefaultTreeModel)getModel();
        TreeType root = (TreeType)model.getRoot();
        
        // Remove previous server tree
        for (int i = 0; i < root.getChildCount(); i++) {
            TreeType iconType = (TreeType)root.getChildAt(i);
            if ("portal".equals(iconType.getTypeKey())) {
                String oldServerID = (String)iconType.getProperty("uid");
                if (oldServerID != null && oldServerID.equals(serverID)) {
                    // The node is removed from the root directly, not through the model, so no
                    // model event is fired for the removal.
                    root.remove(i);
                }
            }
        }

        // Create a new 'portal' TreeType to hold our webapp info
        TreeType portalTreeType = new TreeType(displayName, "portal");
        portalTreeType.setProperty("uid", serverID);
        // Only the portal node is inserted through the model. The children below are added with
        // add(), which fires no events, and updateUI at the end redraws the tree.
        model.insertNodeInto(portalTreeType, rootNode, 0);

        // Add the types
        for(AssetInfo pai : webappInfo) {

            // A top-level "folder" becomes a loadable WebappTreeType. Any other top-level entry
            // becomes a plain TreeType category whose children are the webapp nodes.
            if ("folder".equals(pai.getType())) {
                // Folder at the top level is added directly to the portal tree type
                TreeType assetTreeType = new WebappTreeType(pai.getTitle(), pai.getType(), server.getAdapter());
                assetTreeType.setProperty("assetInfo", pai);
                assetTreeType.setProperty("uid", serverID);
                portalTreeType.add(assetTreeType);
            }
            else {
                // Every other top level asset is added as a folder (a "category" folder)
                TreeType webappCategoryTreeType = new TreeType(pai.getTitle(), pai.getType());
                portalTreeType.add(webappCategoryTreeType);
    
                // Add the children (the webapps themselves)
                for (AssetInfo child : (List<AssetInfo>)pai.getChildren()) {
                    TreeType assetTreeType = new WebappTreeType(child.getTitle(), child.getType(), server.getAdapter());
                    assetTreeType.setProperty("assetInfo", child);
                    assetTreeType.setProperty("uid", serverID);
                    webappCategoryTreeType.add(assetTreeType);
                }
            }
        }


        // Expand the new tree
        TreePath firstLevel = new TreePath(model.getPathToRoot(portalTreeType));
        expandPath(firstLevel);
        // Selects the first visible row; then the new portal path is scrolled into view.
        setSelectionRow(0);
        scrollPathToVisible(firstLevel);
        updateUI();
        
        // Assets-available is announced for WEM servers only, not for WEM management servers.
        if ((server instanceof WEMResource) && !(server instanceof WEMMgmtResource)) {
            Bus.getInstance().sendEvent(BusEvent.Type.ASSETS_AVAILABLE);
        }
    }

    /** {@inheritDoc} */
    protected void addServerSubTree(TreeType parent, Object child, ServerResource sr, boolean recursivelyLoaded) {

        // Only AssetInfo children are handled here; all other kinds go to the base tree's
        // handling.
        if (!(child instanceof AssetInfo)) {
            super.addServerSubTree(parent, child, sr, recursivelyLoaded);
            return;
        }
        
        AssetInfo assetInfo = (AssetInfo)child;
        TreeType assetTreeType = new WebappTreeType(assetInfo.getTitle(), assetInfo.getType(), sr.getAdapter(), recursivelyLoaded);
        assetTreeType.setProperty("assetInfo", assetInfo);

        String portalID = sr.getUID();
        assetTreeType.setProperty("uid", portalID);

        // A null small icon means the type key has no registered icon. The fallback is "newdoc"
        // for exportable WEM assets and "file" otherwise, and the false flag keeps the asset title
        // as the label.
        if (assetTreeType.getSmallIcon() == null) {
            if ((sr instanceof WEMResource) && assetInfo.isExportable()) {
                assetTreeType.setTypeKey("newdoc", false);
            }
            else {
                assetTreeType.setTypeKey("file", false);
            }
        }
        
        parent.add(assetTreeType);
            
        // Depth-first recursion: each descendant gets the same server and the same
        // recursivelyLoaded flag as this node.
        Iterator<?> iter = assetInfo.getChildren().iterator();
        while(iter.hasNext()) {
            Object subChild = iter.next();
            addServerSubTree(assetTreeType, subChild, sr, recursivelyLoaded);
        }
        
    }

    /** {@inheritDoc} */
    protected void displayServer(final ServerResource sr, final String displayName) {
        // doInBackground runs off the event thread; done runs on the event thread, where the tree
        // can be changed.
        final SwingWorker worker = new SwingWorker<List<AssetInfo>, Object>() {
    
            protected List<AssetInfo> doInBackground() throws Exception {
    
                return sr.getAdapter().getWebappInfo();
            }
    
            protected void done() {
    
                try {
                    // get rethrows any exception from doInBackground wrapped in an
                    // ExecutionException, so a failed fetch is logged here and no tree is built.
                    List<AssetInfo> webappInfo = (List<AssetInfo>)get();
                    addServerTree(sr, displayName, webappInfo);
                    Events.showServer(sr);
                }
                catch (Exception e) {
                    LOG.error(e);
                }
                finally {
                    // Sent in finally, so every LOGO_ON at the start is matched even when the load
                    // or build fails.
                    Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
                }                        
            }
        };     
        
        Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);        
        worker.execute();        
    }

    /** {@inheritDoc} */
    protected void displayCAR(PortalCARResource pcr) {
    }

    /** {@inheritDoc} */
    protected void displayDir(DirResource dr) {
    }

}
