/*
 * Node data for the metrics tree: which cluster or portlet metric a leaf plots, the cluster and
 * server IDs MetricsTree uses for lookups and event arguments, and a lazy flag marking template
 * children that initializePortal replaces with lazy-loading nodes.
 */
package com.lannobex.portalspy.metrics;

import com.lannobex.portalspy.metrics.MetricsViewerFX.ClusterMetric;
import com.lannobex.portalspy.metrics.MetricsViewerFX.PortletMetric;
import com.lannobex.portalspy.tree.TreeType;

public class MetricsTreeType extends TreeType {
	/**
	 * Read by selectMetrics for leaves under a "cluster" group; portletMetric for leaves under a
	 * "portlet" group.
	 */
	private ClusterMetric clusterMetric;
	private PortletMetric portletMetric;

	private String clusterID; // id of the portal cluster
	/**
	 * A non-null value makes selectMetrics send memory metrics for this node.
	 */
	private String serverID; // id of the instance
	private boolean lazy;

	public ClusterMetric getClusterMetric() {
		return clusterMetric;
	}

	public void setClusterMetric(ClusterMetric clusterMetric) {
		this.clusterMetric = clusterMetric;
	}

	public PortletMetric getPortletMetric() {
		return portletMetric;
	}

	public void setPortletMetric(PortletMetric portletMetric) {
		this.portletMetric = portletMetric;
	}

	public String getClusterID() {
		return clusterID;
	}

	public void setClusterID(String clusterID) {
		this.clusterID = clusterID;
	}

	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public boolean isLazy() {
		return lazy;
	}

	public void setLazy(boolean lazy) {
		this.lazy = lazy;
	}
}
