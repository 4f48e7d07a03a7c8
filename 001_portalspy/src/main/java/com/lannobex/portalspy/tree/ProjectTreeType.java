package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.copied.WEMMgmtAdapter;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A WEM project (or folder in a project) whose contents are loaded on demand.
 */
@SuppressWarnings("serial")
public class ProjectTreeType extends RecursiveLoadTreeType<List> {

    private static final Log LOG = LogFactory.getLog(ProjectTreeType.class);

    private String projectID;
    private WEMMgmtAdapter adapter;

    /**
     * Constructor
     * @param projectID The id of the project
     * @param title The label
     * @param typeKey The type key
     * @param adapter The WEM management adapter
     * @param loaded Whether the contents are already loaded
     */
    public ProjectTreeType(String projectID, String title, String typeKey, WEMMgmtAdapter adapter, boolean loaded) {
        super(title, typeKey);
        this.projectID = projectID;
        this.adapter = adapter;
        setLoaded(loaded);
    }

    /** Loads the AssetInfos of the project. */
    @Override
    protected List load(boolean recurse) {
        List retval = null;
        try {
            retval = adapter.getProjectInfo(projectID, recurse);
            setLoaded(true);
        } catch (Exception e) {
            LOG.error(e);
        }
        return retval;
    }
}
