package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.copied.PortalAdapter;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A category of portal assets (e.g. sites, portlets) whose assets are loaded on demand.
 */
@SuppressWarnings("serial")
public class PortalTreeType extends LazyLoadTreeType<List> {

    private static final Log LOG = LogFactory.getLog(PortalTreeType.class);

    private PortalAdapter adapter;

    /**
     * Constructor
     * @param category The asset category, also the type key
     * @param adapter The adapter of the portal
     */
    public PortalTreeType(String category, PortalAdapter adapter) {
        super(null, category);
        this.adapter = adapter;
    }

    /** Loads the AssetInfos of the category. */
    @Override
    protected List load() {
        List retval = null;
        try {
            retval = adapter.getAssetInfoForType(getTypeKey());
            setLoaded(true);
        } catch (Exception e) {
            LOG.error(e);
        }
        return retval;
    }
}
