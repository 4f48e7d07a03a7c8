/*
 * A node that loads its webapp children on demand through its WSAdapter. The request path is built
 * from the labels of this node and its chain of WebappTreeType ancestors.
 */
package com.lannobex.portalspy.tree;

import com.lannobex.portalspy.adapter.shared.copied.WSAdapter;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A webapp TreeType. Loads webapp info for a selected body of resources.
 */
public class WebappTreeType extends RecursiveLoadTreeType<List> {
    
    private static final Log LOG = LogFactory.getLog(WebappTreeType.class);
    
    private WSAdapter adapter;

    /** Convenience constructor for Webapp tree types that are not yet loaded */
    public WebappTreeType(String label, String typeKey, WSAdapter adapter) {
        
        this(label, typeKey, adapter, false);
    }
    
    /**
     * loaded is true for nodes built from a recursive load, so their children are not fetched
     * again.
     */
    public WebappTreeType(String label, String typeKey, WSAdapter adapter, boolean loaded) {

        super(label, typeKey);
        this.adapter = adapter;
        setLoaded(loaded);
    }
        
    /** {@inheritDoc} */
    protected List load(boolean recurse) {

        // On failure the empty list is returned and the loaded flag is left unchanged, so a later
        // load can try again.
        List retval = Collections.EMPTY_LIST;

        try {
            retval = adapter.getWebappInfo(getResourcePath(), recurse);
            setLoaded(true);
        }
        catch (Exception e) {
            LOG.error(e);
        }        
        return retval;
    }

    private String getResourcePath() {
        
        String path = "";
        TreeNode pathComponent = this;
        
        while (true) {
            
            // Labels are prepended while walking up. A node "b" under "a", whose parent is a plain
            // TreeType, gives "/a/b".
            path = "/" + ((WebappTreeType)pathComponent).getLabel() + path;
            
            pathComponent = pathComponent.getParent();
            
            // The walk stops at the first ancestor that is not a WebappTreeType, such as a
            // category or portal node.
            if (pathComponent == null || !(pathComponent instanceof WebappTreeType)) {
                break;
            }
        }

        return path;
    }
}
