/*
 * Shows opened portal clusters and their metric groups as a Swing tree, and turns what the user
 * selects into METRICS_SELECT events on the shared bus. Bus events drive the tree's shape:
 * RESOURCE_OPEN adds a cluster node built from an XML template (or a WEM server node), cluster
 * close/remove/modify events rename or drop top-level nodes, and RESOURCE_REMOVEALL swaps in an
 * empty model. When the base tree reports a lazy node loaded, lazyLoadComplete publishes
 * METRICS_AVAILABLE, flags sibling lazy nodes loaded and chooses a default selection, which flows
 * through selectMetrics like a user click. Bus callbacks are requested on the EDT, so tree
 * mutations there happen on the Swing thread.
 */
package com.lannobex.portalspy.metrics;

import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusEvent.Type;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.metrics.MetricsViewerFX.ClusterMetric;
import com.lannobex.portalspy.resource.PortalClusterResource;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.WEMResource;
import com.lannobex.portalspy.tree.LazyLoadTreeType;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.tree.XMLTree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.framework.IndependentFrame;

public class MetricsTree extends XMLTree implements TreeSelectionListener,
		BusListener {
	private static final Log LOG = LogFactory.getLog(MetricsTree.class);

	/**
	 * Event types returned by listenForEvents; handleEvent has a case for each of them.
	 */
	private static final EnumSet<Type> SUPPORTED_EVENTS = EnumSet.of(
			Type.RESOURCE_REMOVE, Type.RESOURCE_CLOSE, Type.RESOURCE_MODIFY,
			Type.RESOURCE_REMOVEALL, Type.RESOURCE_OPEN,
			Type.METRICS_FILTER_UPDATE);

	public MetricsTree() {
		addTreeSelectionListener(this);
		addTreeWillExpandListener(this);

		// Registers on the singleton bus at construction, so handleEvent can fire as soon as the
		// tree exists.
		Bus.getInstance().addListener(this);

		// Created once and shared by every popup; the menu listener below attaches and detaches it
		// each time the popup opens.
		final JMenuItem refreshItem = new JMenuItem("Refresh");
		refreshItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// popupPath is set by checkPopup from the click location and is null when the
				// click was not on a row.
				if (popupPath == null) {
					return;
				}
				MetricsTreeType it = (MetricsTreeType) popupPath
						.getLastPathComponent();
				if (it != null) {
					// Only the first lazy node found under the clicked node is reloaded.
					List<LazyLoadTreeType> lazyNodes = findLazyNodes(new TreeType[] { it });

					if (lazyNodes.size() > 0) {
						loadNodes(true, true, false, true, null,
								lazyNodes.get(0));
					}
				}
			}
		});

		// Adding on show and removing on hide keeps at most one Refresh entry, and only while
		// validatePortal accepts the clicked path.
		popup.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				if (validatePortal()) {
					popup.add(refreshItem);
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				popup.remove(refreshItem);
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	@Override
	protected void checkPopup(MouseEvent e) {
		// Recorded before validation so both validatePopup and the Refresh action see the path
		// under the mouse.
		popupPath = getPathForLocation(e.getX(), e.getY());
		if (validatePopup()) {
			LOG.debug("popup trigger");
			// if the popup was generated from an editor component, getX() / getY() should be relative to
			// that component rather than the tree
			popup.show((JComponent) e.getSource(), e.getX(), e.getY());
		}
	}

	@Override
	protected boolean validatePopup() {
		return validatePortal();
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// A selection made when nothing was selected before is not passed on to selectMetrics
		// here.
		if (e.getOldLeadSelectionPath() != null) {
			selectMetrics(e.getNewLeadSelectionPath());
		}
	}

	/**
	 * Re-sends the current lead selection with invalidate set; used on METRICS_FILTER_UPDATE.
	 */
	private void selectMetrics() {
		selectMetrics(getLeadSelectionPath(), true);
	}

	private void selectMetrics(TreePath leadPath) {
		selectMetrics(leadPath, false);
	}

	/**
	 * Chooses the event by what the lead path ends on: the cluster node itself gives config
	 * metrics, a node with a server ID gives memory metrics, a leaf under a "cluster" group gives
	 * cluster metrics, a leaf under a "portlet" group gives one portlet metric, and a lazy node
	 * gives just the cluster ID. The path must reach below the root, since component 1 is read as
	 * the cluster node.
	 */
	private void selectMetrics(TreePath leadPath, boolean invalidate) {
		if (leadPath != null) {
			MetricsTreeType topselection = (MetricsTreeType) leadPath
					.getPathComponent(1);
			Object sel = leadPath.getLastPathComponent();
			if (sel == topselection) {
				this.setSelectionPath(leadPath);

				BusEvent event = new BusEvent(Type.METRICS_SELECT);
				event.setArg("clusterID", topselection.getClusterID());
				event.setArg("configMetrics", true);
				Bus.getInstance().sendEvent(event);
			} else if (sel instanceof MetricsTreeType) {
				MetricsTreeType leadselection = (MetricsTreeType) sel;
				// Only instance nodes and the WEM memory node carry a server ID; the chart is
				// titled with the parent's label.
				if (leadselection.getServerID() != null) {
					this.setSelectionPath(leadPath);

					BusEvent event = new BusEvent(Type.METRICS_SELECT);
					event.setArg("memoryMetrics", true);
					event.setArg("serverID", leadselection.getServerID());
					event.setArg("serverName", leadselection.getLabel());
					event.setArg("chartTitle",
							((MetricsTreeType) leadselection.getParent())
									.getLabel());
					Bus.getInstance().sendEvent(event);
					return;
				}
				LOG.debug(leadselection.getLabel());
				LOG.debug("LEAD SELECTION PARENT: ");

				// The parent's type key picks the metric kind for this leaf.
				TreeType lp = (TreeType) leadselection.getParent();
				if (lp != null && lp.getTypeKey() != null) {
					LOG.debug(lp.getLabel());
					if (lp.getTypeKey().equals("cluster")) {
						LOG.debug("SELECTION SET: ");

						// keep only selected metrics that share the lead selection's parent
						List<TreePath> newSelectionPaths = new ArrayList<TreePath>();
						List<ClusterMetric> newSelectionMetrics = new ArrayList<ClusterMetric>();
						for (TreePath path : this.getSelectionPaths()) {
							// A count of 4 means root, cluster, group, metric; e.g. with two
							// leaves of group A selected and one of group B, picking a B leaf
							// keeps only the B leaf, because only siblings sharing lp survive.
							if (path.getPathCount() == 4) {
								MetricsTreeType selected = (MetricsTreeType) path
										.getLastPathComponent();
								if (selected.getParent().equals(lp)) {
									newSelectionPaths.add(path);

									if (selected.getClusterMetric() != null) {
										newSelectionMetrics.add(selected
												.getClusterMetric());
									}
								}
							}
						}
						// Rewrites the selection to the filtered paths, typed as TreePath[] from
						// the list's Object[].
						this.setSelectionPaths(Arrays.copyOf(newSelectionPaths
								.toArray(), newSelectionPaths.size(),
								TreePath[].class));

						// Selected leaves with no cluster metric are kept in the selection but
						// send nothing.
						if (newSelectionMetrics.size() > 0) {
							BusEvent event = new BusEvent(Type.METRICS_SELECT);
							if (invalidate) {
								event.setArg("invalidate", true);
							}

							// Several metrics go as a ClusterMetric[] with no chart title; a
							// single metric goes as itself and titles the chart with the lead
							// label.
							if (newSelectionMetrics.size() > 1) {
								event
										.setArg(
												"clusterMetrics",
												Arrays
														.copyOf(
																newSelectionMetrics
																		.toArray(),
																newSelectionMetrics
																		.size(),
																ClusterMetric[].class));
							} else {
								event.setArg("clusterMetrics",
										newSelectionMetrics.get(0));
								event.setArg("chartTitle", leadselection
										.getLabel());
							}
							event.setArg("clusterID", topselection
									.getClusterID());
							event
									.setArg("clusterName", topselection
											.getLabel());
							Bus.getInstance().sendEvent(event);
						}
					} else if (lp.getTypeKey().equals("portlet")) {
						// Portlet metrics are single-select: the selection collapses to the lead
						// path.
						this.setSelectionPath(leadPath);

						if (leadselection.getPortletMetric() != null) {
							BusEvent event = new BusEvent(Type.METRICS_SELECT);
							if (invalidate) {
								event.setArg("invalidate", true);
							}

							event.setArg("portletMetric", leadselection
									.getPortletMetric());
							event.setArg("chartTitle", leadselection.getLabel());
							event.setArg("clusterID", topselection
									.getClusterID());
							event
									.setArg("clusterName", topselection
											.getLabel());
							Bus.getInstance().sendEvent(event);
						}
					}
				}
			} else if (sel instanceof LazyMetricsTreeType) {
				// An unloaded lazy node is expanded; the constructor registered this tree as its
				// own will-expand listener.
				if (!((LazyMetricsTreeType) sel).isLoaded()) {
					TreePath serverPath = new TreePath(((LazyMetricsTreeType) sel)
							.getPath());
					this.expandPath(serverPath);
				}

				BusEvent event = new BusEvent(Type.METRICS_SELECT);
				event.setArg("clusterID", topselection.getClusterID());
				Bus.getInstance().sendEvent(event);
			}
		}
	}

	@Override
	public EnumSet<Type> listenForEvents() {
		return SUPPORTED_EVENTS;
	}

	@Override
	public boolean listenOnEDT() {
		return true;
	}

	/**
	 * Linear scan of the root's children, the cluster nodes, comparing cluster IDs; returns the
	 * first match wrapped in a new MetricsTreeNode, or null. WEM nodes store their server ID as
	 * cluster ID, so they are found the same way.
	 */
	private MetricsTreeNode getClusterNodeByID(String clusterID) {
		MetricsTreeNode clusterNode = null;

		// cluster nodes are the direct children of the root
		DefaultTreeModel treeModel = (DefaultTreeModel) getModel();
		TreeType root = (TreeType) treeModel.getRoot();
		for (int i = 0; i < root.getChildCount(); i++) {
			MetricsTreeType iconType = (MetricsTreeType) root.getChildAt(i);

			if (iconType.getClusterID().equals(clusterID)) {
				clusterNode = new MetricsTreeNode(iconType);
				break;
			}
		}

		return clusterNode;
	}

	/**
	 * The cluster node's first child holds the instance list; it is emptied and rebuilt from the
	 * open instances of the cluster, and the rebuilt node whose server ID equals serverID is
	 * returned, or null.
	 */
	private MetricsTreeNode refreshServerNodes(String clusterID, String serverID) {
		MetricsTreeNode clusterNode = getClusterNodeByID(clusterID);
		MetricsTreeNode serverNode = null;
		if (clusterNode != null) {
			MetricsTreeNode instanceNodeParent = new MetricsTreeNode(
					(MetricsTreeType) clusterNode.getNode().getFirstChild());
			// Rebuilding instead of appending keeps each open instance listed once when another
			// instance of the same cluster opens.
			instanceNodeParent.getNode().removeAllChildren();
			// renew instances list
			try {
				for (PortalInstanceResource pir : ResourceManager.getInstance()
						.listOpenInstancesByCluster(clusterID)) {
					MetricsTreeNode node = new MetricsTreeNode();
					node.setType("metric");
					node.setLabel(pir.getDisplayName());
					node.setClusterID(pir.getClusterID());
					node.setServerID(pir.getServerID());

					instanceNodeParent.add(node);

					if (node.getServerID().equals(serverID)) {
						serverNode = node;
					}
				}
			} catch (ResourceException e) {
				LOG.error(e);
			}
		}

		return serverNode;
	}

	/**
	 * A WEM server becomes one top-level node, keyed by its server ID as cluster ID, with a single
	 * "Memory Usage" child; a server already in the tree, or one with no server ID, is left alone.
	 */
	private void initializeWEM(WEMResource wr) {
		String serverID = wr.getServerID();

		if (serverID != null) {
			MetricsTreeNode clusterNode = getClusterNodeByID(serverID);

			if (clusterNode == null) {
				MetricsTreeNode node = new MetricsTreeNode();
				node.setType("portal");
				node.setLabel(wr.getDisplayName());
				node.setServerID(serverID);
				node.setClusterID(serverID);

				MetricsTreeNode memoryNode = new MetricsTreeNode();
				memoryNode.setType("monitorbw");
				memoryNode.setLabel("Memory Usage");
				memoryNode.setServerID(serverID);
				memoryNode.setClusterID(serverID);
				node.add(memoryNode);

				this.add(node);
				TreePath memoryPath = new TreePath(memoryNode.getNode().getPath());
				this.expandPath(memoryPath);
				// The memory node has a server ID, so this sends a memory-metrics selection for
				// it.
				selectMetrics(memoryPath);
				this.scrollPathToVisible(memoryPath);
				updateUI();
			}
		}
	}

	/**
	 * The cluster node and its template children are built only for the first instance of a
	 * cluster; every open then refreshes the instance list and selects the opened instance.
	 */
	private void initializePortal(PortalInstanceResource pir) {
		String clusterID = pir.getClusterID();
		String serverID = pir.getServerID();
		MetricsTreeNode clusterNode = getClusterNodeByID(clusterID);

		if (clusterNode == null) {
			MetricsTreeNode node = new MetricsTreeNode();
			node.setType("portal");
			node.setLabel(pir.getDisplayName() + " Cluster");
			node.setClusterID(clusterID);

			IndependentFrame frame = Launcher.getMainFrame();

			try {
				// The template is inserted into the node before it joins the tree; the children it
				// leaves that are flagged lazy are swapped out below.
				frame.getXmlEngine().insert(
						"com/lannobex/portalspy/milalix/gui/metricstree.xml",
						node);

				this.add(node);
				PortalClusterResource pcr = (PortalClusterResource) ResourceManager
						.getInstance().getResource(clusterID);
				// replace lazy placeholder children with lazy-loading nodes
				// backed by the cluster resource
				TreeType parent = node.getNode();
				// Collected first and replaced afterwards, since removing by index inside the scan
				// would shift and skip children; the replacements are appended, so they end up
				// after the non-lazy children.
				List<MetricsTreeType> childrenToReplace = new ArrayList<MetricsTreeType>();
				for (int i = 0; i < parent.getChildCount(); i++) {
					TreeType child = (TreeType) parent.getChildAt(i);

					if (child instanceof MetricsTreeType
							&& ((MetricsTreeType) child).isLazy()) {
						childrenToReplace.add((MetricsTreeType) child);
					}
				}

				for (MetricsTreeType mtt : childrenToReplace) {
					parent.remove(mtt);
					parent.add(new LazyMetricsTreeType(pcr, mtt));
				}
			} catch (Exception e) {
				LOG.error("Could not render metrics tree.", e);
			}
		}

		// Runs whether or not the cluster node was just created, so a second instance of a known
		// cluster is listed and selected too.
		MetricsTreeNode serverNode = refreshServerNodes(clusterID, serverID);
		if (serverNode != null) {
			TreePath serverPath = new TreePath(serverNode.getNode().getPath());
			this.expandPath(serverPath);
			selectMetrics(serverPath);
			this.scrollPathToVisible(serverPath);
		}
		updateUI();
	}

	@Override
	public void handleEvent(BusEvent event) {
		Type type = event.getType();
		switch (type) {
		case RESOURCE_OPEN:
			// The argument is a Class; resource types other than the two handled here are ignored.
			Class resourceType = (Class) event.getArg("portalResourceType");
			if (PortalInstanceResource.class.equals(resourceType)) {
				initializePortal((PortalInstanceResource) event
						.getArg("portalResource"));
			} else if (WEMResource.class.equals(resourceType)) {
				initializeWEM((WEMResource) event.getArg("portalResource"));
			}
			break;
		case METRICS_FILTER_UPDATE:
			LOG.debug("metrics tree received metrics filter update event.");
			selectMetrics();
			break;
		case RESOURCE_CLOSE:
		case RESOURCE_REMOVE:
		case RESOURCE_MODIFY:
			// Only cluster resources matter; their uid is compared with each top-level node's
			// cluster ID.
			if (PortalClusterResource.class.equals(event
					.getArg("portalResourceType"))) {
				String uid = (String) event.getArg("uid");
				DefaultTreeModel treeModel = (DefaultTreeModel) this.getModel();
				DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel
						.getRoot();
				for (int i = 0; i < root.getChildCount(); i++) {
					MetricsTreeType iconType = (MetricsTreeType) root
							.getChildAt(i);

					if (iconType.getClusterID().equals(uid)) {
						// Modify only renames the node when the display name changed; close and
						// remove drop it.
						if (event.getType() == Type.RESOURCE_MODIFY) {
							PortalResource pr = (PortalResource) event
									.getArg("portalResource");
							if (!iconType.getLabel().equals(
									pr.getDisplayName())) {
								iconType.setLabel(pr.getDisplayName());
							}
						} else {
							root.remove(i);
						}
					}

				}
				updateUI();
			}
			break;
		case RESOURCE_REMOVEALL:
			// Replaces root and model together, discarding every node at once.
			rootNode = new TreeType();
			this.setModel(new com.lannobex.portalspy.tree.FilteredTreeModel(rootNode));
			updateUI();
			break;
		}
	}

	/**
	 * loadContents is taken to be a MetricsModel; its report is published with the cluster's UID
	 * and name before the tree is updated.
	 */
	@Override
	protected void lazyLoadComplete(LazyLoadTreeType node,
			Object loadContents, boolean expandPath, boolean recursivelyLoaded) {
		LazyMetricsTreeType lmtt = (LazyMetricsTreeType) node;
		MetricsModel model = (MetricsModel) loadContents;
		String clusterID = lmtt.getPortalClusterResource().getUID();
		String clusterName = lmtt.getPortalClusterResource().getDisplayName();
		BusEvent metricsAvailableEvent = new BusEvent(
				Type.METRICS_AVAILABLE);
		metricsAvailableEvent.setArg("clusterID", clusterID);
		metricsAvailableEvent.setArg("clusterName", clusterName);
		metricsAvailableEvent.setArg("metricsReport", model);
		Bus.getInstance().sendEvent(metricsAvailableEvent);

		node.setWaiting(false);
		((DefaultTreeModel) getModel()).nodeChanged(node);
		if (expandPath) {
			TreePath serverPath = new TreePath(node.getPath());
			this.expandPath(serverPath);
		}
		// mark the sibling lazy nodes as loaded, and empty them
		// when metrics are disabled
		for (TreeType tt : findLazyNodes(new TreeType[] { (TreeType) node
				.getParent() })) {
			if (tt instanceof LazyMetricsTreeType
					&& !((LazyMetricsTreeType) tt).isLoaded()) {
				LazyMetricsTreeType ltt = (LazyMetricsTreeType) tt;
				ltt.setLoaded(true);
				if (!model.isMetricsEnabled()) {
					ltt.removeAllChildren();
					((DefaultTreeModel) getModel()).nodeChanged(ltt);
				}
			}
		}
		// Cleared first so the defaults below replace whatever the user had selected.
		clearSelection();
		if (model.isMetricsEnabled()) {
			String typeKey = lmtt.getTypeKey();
			List<TreePath> selPaths = new ArrayList<TreePath>();
			// A cluster group preselects its children at indexes 0, 1 and 5, a portlet group the
			// one at index 5; either needs at least six children.
			if ("cluster".equals(typeKey)) {
				TreeType child = (TreeType) node.getChildAt(0);
				selPaths.add(new TreePath(child.getPath()));
				child = (TreeType) node.getChildAt(1);
				selPaths.add(new TreePath(child.getPath()));
				child = (TreeType) node.getChildAt(5);
				selPaths.add(new TreePath(child.getPath()));
			} else if ("portlet".equals(typeKey)) {
				TreeType child = (TreeType) node.getChildAt(5);
				selPaths.add(new TreePath(child.getPath()));
			}
			setSelectionPaths(selPaths.toArray(new TreePath[selPaths.size()]));
		} else {
			// With metrics disabled the lazy node itself is selected.
			setSelectionPath(new TreePath(lmtt.getPath()));
		}
		// Sent without invalidate, unlike the filter-update path.
		selectMetrics(getLeadSelectionPath(), false);
	}
}
