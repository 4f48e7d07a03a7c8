/*
 * Tree node for a dependency asset that fetches its children from the adapter when
 * RecursiveLoadTreeType asks it to load.
 */
package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.copied.PortalAdapter;
import com.lannobex.portalspy.adapter.shared.copied.WSAdapter;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("serial")
public class DependencyTreeType extends RecursiveLoadTreeType<List> {

	public static final String SITE_UID = "siteUID";
    private static final Log LOG = LogFactory.getLog(DependencyTreeType.class);	

    private WSAdapter adapter;
    
    public DependencyTreeType(String label, String typeKey, WSAdapter adapter) {
        this(label, typeKey, adapter, false);
    }
    
    public DependencyTreeType(String label, String typeKey, WSAdapter adapter, boolean loaded) {
        super(label, typeKey);
        this.adapter = adapter;
        setLoaded(loaded);
    }

    /**
     * Chooses which UID to fetch. Menus and navblocks nodes inside a site on a PortalAdapter are
     * fetched by site. A defaults node inside such a site, or a server-defaults asset, uses a
     * fixed key. A node without a UID returns the children it was built with. On any failure the
     * error is logged, null is returned, and the loaded flag is left unchanged.
     */
    protected List load(boolean recurse) {
        List retval = null;
        try {
            AssetInfo ai = (AssetInfo)getProperty("assetInfo");
            String uid = ai.getUID();
            String siteUID = (String)getProperty(SITE_UID);
            if ((siteUID != null) && (adapter instanceof PortalAdapter)) {
                String typeKey = getTypeKey();
                if ("Menus".equals(typeKey) || "navblocks".equals(typeKey)) {
                    retval = ((PortalAdapter)adapter).getDependencyInfo(siteUID, uid, recurse);
                } else if ("defaults".equals(typeKey)) {
                    uid = "defaults";
                }
        	} else if (PortalAdapter.SERVER_DEFAULTS.equals(ai.getType())) {
        	    uid = PortalAdapter.SERVER_DEFAULTS;
        	} else if (uid == null) {
        	    // a folder with no UID (Server Defaults' Secondary Pages) holds what it came with
        	    retval = ai.getChildren();
        	}
            if (retval == null) {
                retval = adapter.getDependencyInfo(uid, recurse);
            }
            setLoaded(true);
        } catch (Exception e) {
            LOG.error(e);
        }
        return retval;
    }
	
}
