/*
 * Wraps a tree node and forwards cluster, server and metric properties to it, so MetricsTree can
 * build and read nodes through one API. The no-argument constructor makes a fresh MetricsTreeType;
 * the other wraps an existing node, as getClusterNodeByID does. Most accessors assume a
 * MetricsTreeType; only getClusterID also accepts a LazyMetricsTreeType.
 */
package com.lannobex.portalspy.metrics;

import com.lannobex.portalspy.metrics.MetricsViewerFX.ClusterMetric;
import com.lannobex.portalspy.metrics.MetricsViewerFX.PortletMetric;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.tree.XMLTreeNode;

public class MetricsTreeNode extends XMLTreeNode {
	public MetricsTreeNode() {
		this(null);
	}

	public MetricsTreeNode(TreeType mtt) {
		// A null argument gives a new empty MetricsTreeType, so the setters always have a node to
		// write to.
		treeNode = mtt == null ? new MetricsTreeType() : mtt;
	}

	public boolean isLazy() {
		return ((MetricsTreeType) treeNode).isLazy();
	}

	public void setLazy(boolean lazy) {
		((MetricsTreeType) treeNode).setLazy(lazy);
	}

	public ClusterMetric getClusterMetric() {
		return ((MetricsTreeType) treeNode).getClusterMetric();
	}

	public void setClusterMetric(ClusterMetric clusterMetric) {
		((MetricsTreeType) treeNode).setClusterMetric(clusterMetric);
	}

	public PortletMetric getPortletMetric() {
		return ((MetricsTreeType) treeNode).getPortletMetric();
	}

	public void setPortletMetric(PortletMetric portletMetric) {
		((MetricsTreeType) treeNode).setPortletMetric(portletMetric);
	}

	/**
	 * Any node that is not a MetricsTreeType is cast to LazyMetricsTreeType, and its cluster ID is
	 * read from its cluster resource's UID.
	 */
	public String getClusterID() {
		return treeNode instanceof MetricsTreeType ? ((MetricsTreeType) treeNode)
				.getClusterID()
				: ((LazyMetricsTreeType) treeNode).getPortalClusterResource()
						.getUID();
	}

	public void setClusterID(String clusterID) {
		((MetricsTreeType) treeNode).setClusterID(clusterID);
	}

	public String getServerID() {
		return ((MetricsTreeType) treeNode).getServerID();
	}

	public void setServerID(String serverID) {
		((MetricsTreeType) treeNode).setServerID(serverID);
	}
}
