package com.lannobex.portalspy.metrics;

import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.resource.PortalClusterResource;
import com.lannobex.portalspy.tree.LazyLoadTreeType;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.MutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LazyMetricsTreeType extends LazyLoadTreeType<MetricsModel>
	implements BusListener {

    private static final Log LOG = LogFactory.getLog(LazyMetricsTreeType.class);
    
    private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(BusEvent.Type.METRICS_AVAILABLE);
    
    private MetricsTreeType wrappedMTT;

    private PortalClusterResource pcr;

    public LazyMetricsTreeType(PortalClusterResource pcr,
	    MetricsTreeType wrappedMTT) {
	super(wrappedMTT.getLabel(), wrappedMTT.getTypeKey());
	
	// save the resource and the wrapped MTT, then register with Bus
	this.pcr = pcr;
	this.wrappedMTT = wrappedMTT;
	Bus.getInstance().addListener(this);
    }

    // move the wrapped node's children over to this node.
    private void transferChildren() {
	// loops require making a copy of this list.
	List<MutableTreeNode> childNodes = new ArrayList<MutableTreeNode>();
	for (Enumeration e = wrappedMTT.children(); e.hasMoreElements();) {
	    childNodes.add((MutableTreeNode) e.nextElement());
	}

	// swap them all over!
	for (MutableTreeNode n : childNodes) {
	    add(n);
	}
    }
    
    /*
     * Properties delegate to wrapped node.
     */
    
    @Override
    public Object getProperty(String key) {
        return wrappedMTT.getProperty(key);
    }
    
    @Override
    public void setProperty(String key, Object value) {
        wrappedMTT.setProperty(key, value);       
    }
    
    @Override
    public void removeProperty(String key) {
        wrappedMTT.removeProperty(key);
    }

    /*
     * In case someone wants to look at this.
     */
    
    public PortalClusterResource getPortalClusterResource() {
	return pcr;
    }

    /*
     * Upon release of the data, transfer children and call super.
     */
    @Override
    public void setLoaded(boolean loaded) {

	if (loaded && !isLoaded() && getChildCount() == 0) {
	    transferChildren();
	}

	super.setLoaded(loaded);
    }

    /**
     * Called when the system wants to merge the metrics fresh from the server,
     * with the metrics saved previously to the PortalClusterResource object.
     * 
     * 
     * @return the loaded model, or null if loading failed
     */
    @Override
    protected MetricsModel load() {

	MetricsModel model = null;

	Date lastRetrieval = pcr.getLastRetrieval();
	String clusterName = pcr.getDisplayName();
	String reportXML = pcr.getReportXML();
	String uid = pcr.getUID();
	
	try {
	    // this operation can take a considerable amount of time. Use Event Bus.
		Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);

		String loadedMetrics;
		boolean mergeFailed = false;
	    // only request metrics since last retrieval, if possible
	    LOG.debug("Loading metrics since " + lastRetrieval);
	    loadedMetrics = (lastRetrieval != null) ? 
			    pcr.getAdapter().getMetricsReportSince(lastRetrieval) :
			    pcr.getAdapter().getMetricsReport();

	    LOG.debug("Loaded metrics for " + clusterName +
	              ". Size: " + loadedMetrics.length());

	    // if nothing previously loaded, simply use the loaded report as is.
	    // Otherwise, attempt incremental merge of loaded metrics
	    if (reportXML == null) {
	        LOG.debug("Setting metrics without merge.");
		reportXML = loadedMetrics;
	    } else {
		LOG.debug("Attempting metrics merge...");
		// may not succeed. Don't let failure cause worse problems.
		try {
		    reportXML = MetricsModel.mergeReports(reportXML,
			    loadedMetrics, lastRetrieval);
		} catch (Throwable t) {
		    LOG.error(t);
		    mergeFailed = true;
		}
		LOG.debug("Merge complete.");
	    }

	    // create the model before saving the merged report.
	    model = new MetricsModel(uid, reportXML);

	    // update the cluster resource with the merged results and load date
	    pcr.setReportXML(reportXML);
	    if (model.isMetricsEnabled()) {
	        if (!mergeFailed) {
	            pcr.setLastRetrieval(new Date());
	        }
	    
	        // transfer children that were waiting for this model
	        if (getChildCount() == 0) {
	        	transferChildren();
	        }
	    }
	    pcr.save();

	    // mark the node as loaded
	    setLoaded(true);
	} catch (Exception e) {
	    LOG.error(e);
	} finally {
		Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
	}

	return model;
    }

	@Override
	public EnumSet<BusEvent.Type> listenForEvents() {
		return SUPPORTED_EVENTS;
	}
	
	@Override
	public boolean listenOnEDT() {
		return false;
	}
	
	@Override
	public void handleEvent(BusEvent event) {
		String clusterID = (String) event.getArg("clusterID");
		if (pcr.getUID().equals(clusterID)) {
			if (!isLoaded()) {
				setWaiting(false);
				setLoaded(true);
			}
		}
	}

}
