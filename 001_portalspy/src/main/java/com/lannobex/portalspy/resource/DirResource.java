/*
 * Exposes a filesystem directory as a lazily loaded tree. open builds a DirectoryTreeType rooted
 * at location once, caches it in a transient field and announces the opening. close drops the
 * cache and announces the closing. save persists the resource, then broadcasts a RESOURCE_INSERT
 * event on the bus. Because the tree field is transient, Java serialization excludes it, and it is
 * rebuilt by the next open.
 */
package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.tree.DirectoryTreeType;
import com.lannobex.portalspy.tree.TreeType;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirResource extends PortalResource<TreeType> {

	private static final long serialVersionUID = 1L;

	private static final transient Log LOG = LogFactory.getLog(DirResource.class);

    // The location of the resource
    private String location;

    // Loaded Directory Tree Root \\
    private transient TreeType treeNode;

    public DirResource(String displayName, String location) {
        super(displayName);
        this.location = location;
    }

    public TreeType open() throws ResourceException {
        // Only the first call loads. Later calls return the cached tree and send no further open
        // notification.
        if (treeNode == null) {
            DirectoryTreeType dtt = new DirectoryTreeType(new File(location), uid, getDisplayName(), "dir");

            // The nodes returned by load(false) are attached to the root before it is cached.
            for (TreeType tt : dtt.load(false)) {
                dtt.add(tt);
            }

            treeNode = dtt;

            open =true;
            openNotify();
        }

        return treeNode;
    }

    public void close() {
        // Notifies only when a tree was loaded, so repeated close calls stay silent.
        if (treeNode != null) {
            treeNode = null;
            open = false;
            closeNotify();
        }
    }

    public void save(String indexUID) throws ResourceException {
        // The save happens before the insert event is sent. A null indexUID leaves the uid
        // argument out of the event.
        save(false);

        BusEvent event = new BusEvent(BusEvent.Type.RESOURCE_INSERT);
        event.setArg("portalResourceType", getClass());
        if (indexUID != null) event.setArg("uid", indexUID);
        event.setArg("portalResource", this);
        Bus.getInstance().sendEvent(event);
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * @return String
     * @see com.lannobex.portalspy.resource.PortalResource#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("Directory location: ").append(getLocation()).append("\n");

        return sb.toString();
    }

}
