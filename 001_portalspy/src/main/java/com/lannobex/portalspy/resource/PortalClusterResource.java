/*
 * Represents a portal cluster as a resource tied to one member node and kept in step with that
 * node's resources through the event bus. The constructor registers the instance as a bus
 * listener. When the node is modified, handleEvent renames and saves the cluster. When a
 * PortalInstanceResource is closed or removed, handleEvent closes or deletes the cluster once no
 * open instance with this cluster id remains. open and close only flip the open flag and notify.
 * The report XML and its retrieval date are saved; node id and adapter are transient.
 */
package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.adapter.shared.copied.PortalAdapter;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalClusterResource extends PortalResource implements BusListener {

	private static final long serialVersionUID = 1L;

	private static final transient Log LOG = LogFactory.getLog(PortalClusterResource.class);

    /**
     * Returned by listenForEvents, so the bus delivers only these three types.
     */
    private static final transient EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(BusEvent.Type.RESOURCE_REMOVE, BusEvent.Type.RESOURCE_CLOSE, BusEvent.Type.RESOURCE_MODIFY);

    private transient String nodeID;
    private transient PortalAdapter adapter;

    private String reportXML;
    private Date lastRetrieval;

    /**
     * clusterID becomes the resource uid. Lookups by ResourceManager.getResource and
     * listOpenInstancesByCluster use that uid.
     */
    public PortalClusterResource(String displayName, String clusterID, String nodeID, PortalAdapter adapter) {
        super(displayName);
        this.uid = clusterID;

        this.nodeID = nodeID;
        this.adapter = adapter;

        // Registers itself with the bus at construction.
        Bus.getInstance().addListener(this);
    }

    public String getNodeID() {
        return nodeID;
    }

    public void setNodeID(String nodeID) {
        this.nodeID = nodeID;
    }

    public void setAdapter(PortalAdapter adapter) {
        this.adapter = adapter;
    }

    public PortalAdapter getAdapter() {
        return adapter;
    }

    public String getReportXML() {
        return reportXML;
    }

    public void setReportXML(String reportXML) {
        this.reportXML = reportXML;
        // Clearing the report also clears its retrieval date, so a null report never carries an
        // old date. Setting a report leaves the date to setLastRetrieval.
        if (reportXML == null) {
            lastRetrieval = null;
        }
    }

    public Date getLastRetrieval() {
        return lastRetrieval;
    }

    public void setLastRetrieval(Date lastRetrieval) {
        this.lastRetrieval = lastRetrieval;
    }

    public Object open() throws ResourceException {
        // Makes no connection: it only sets the flag, notifies and returns null.
        open =true;
        openNotify();
        return null;
    }

    public void close() {
        open = false;
        closeNotify();
    }

    public static final String EVENT_ARG_KEY_CLUSTER_ID = "clusterID";
    public static final String EVENT_ARG_KEY_CLUSTER_NAME = "clusterName";

    public EnumSet<BusEvent.Type> listenForEvents() {
        return SUPPORTED_EVENTS;
    }

    public boolean listenOnEDT() {
        return false;
    }

    public void handleEvent(BusEvent event) {
        switch (event.getType()) {
            case RESOURCE_MODIFY:
                // Only modifies of this cluster's own node count. Example: if the node is renamed
                // to "Prod A" and the cluster name "Old Cluster" is not a prefix of that, the
                // cluster becomes "Prod A Cluster" and is saved.
                if (nodeID.equals(event.getArg("uid"))) {
                    PortalResource pr = (PortalResource) event.getArg("portalResource");
                    if (!pr.getDisplayName().startsWith(getDisplayName())) {
                        setDisplayName(pr.getDisplayName()+" Cluster");
                        try {
                            save();
                        } catch (ResourceException pre) {
                            LOG.error(pre);
                        }
                    }
                }
                break;
            case RESOURCE_CLOSE:
            case RESOURCE_REMOVE:
                // Only instance-resource events matter. The cluster counts as orphaned when no
                // open instance shares its uid, and also when that lookup throws.
                if (PortalInstanceResource.class.equals(event.getArg("portalResourceType"))) {
                    boolean orphaned = true;
                    try {
                        List<PortalInstanceResource> pirs = ResourceManager.getInstance().listOpenInstancesByCluster(uid);
                        orphaned = pirs.size() == 0;
                    } catch (ResourceException e) {
                        LOG.error(e);
                    }
                    if (orphaned) {
                        BusEvent.Type eventType = event.getType();
                        // Removing the last node deletes the cluster; closing it only closes the
                        // cluster.
                        if (eventType == BusEvent.Type.RESOURCE_REMOVE) {
                            try {
                                delete();
                            } catch (ResourceException pre) {
                                LOG.error(pre);
                            }
                        } else if (eventType == BusEvent.Type.RESOURCE_CLOSE) {
                            close();
                        }
                    }
                }

            default:
                break;
        }
    }

    /**
     * @return String
     * @see com.lannobex.portalspy.resource.PortalResource#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        // Shows only the length of the XML, or 0 when there is none.
        sb.append("Report Length: "+(reportXML != null ? reportXML.length() : 0)+"\n");

        return sb.toString();
    }
}
