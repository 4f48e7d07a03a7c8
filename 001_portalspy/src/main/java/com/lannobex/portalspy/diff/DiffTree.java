/*
 * A Swing tree table that shows a left/right comparison of portal assets and files, where each
 * row's node holds a diff result plus the object and portal resource for each side. Mouse presses,
 * releases and clicks first select the row under the pointer into the selection field, which every
 * validate and copy method reads. The popup menu is rebuilt from the validate methods each time it
 * opens. Copies run through TransferSupport with this tree as completion listener, so a successful
 * copy removes its row. Bus events refresh the model, zero a modified file's checksum, or hide the
 * enclosing window when a compared resource goes away.
 */
package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.adapter.shared.static015.PropSetFileInfo;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.milalix.Events;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.tree.TreeTypes;
import com.lannobex.portalspy.ui.CompletionListener;
import com.lannobex.portalspy.xfer.TransferException;
import com.lannobex.portalspy.xfer.TransferSupport;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.treetable.AbstractTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

public class DiffTree extends JXTreeTable implements BusListener,
		CompletionListener {

	private static final Log LOG = LogFactory.getLog(DiffTree.class);

	/**
	 * Returned by listenForEvents; handleEvent has a case for each of these types.
	 */
	private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(
			BusEvent.Type.ASSET_REFRESH_COMPLETE,
			BusEvent.Type.CONFIG_REFRESH_COMPLETE,
			BusEvent.Type.ASSET_MODIFIED, BusEvent.Type.RESOURCE_CLOSE,
			BusEvent.Type.RESOURCE_REMOVE, BusEvent.Type.RESOURCE_REMOVEALL);

	/**
	 * Starts empty: items are added just before it shows and all are removed when it hides.
	 */
	private JPopupMenu popup = new JPopupMenu();

	/**
	 * Row node under the last mouse event, set by ensureRowSelect; null until the pointer first
	 * hits a row, and it stays on the old row when the pointer hits no row.
	 */
	private DiffTreeTableNode selection = null;

	/**
	 * Captured in doCopy before the transfer starts, so successfulCompletion removes the copied
	 * row even if the selection has moved since.
	 */
	private DiffTreeTableNode copyNode = null;

	/**
	 * Stays MANAGE when the constructor is given a null mode.
	 */
	private Constants.Mode source = Constants.Mode.MANAGE;

	private TransferSupport transferSupport = new TransferSupport();

	/**
	 * Incremented by doRLCopy once doCopy returns, whichever way doCopy ended.
	 */
	private int leftChangeCount = 0;

	/**
	 * Incremented by doLRCopy once doCopy returns, whichever way doCopy ended.
	 */
	private int rightChangeCount = 0;

	/**
	 * Builds a placeholder model with three columns and no rows, with a null mode so source stays
	 * MANAGE; main uses it.
	 */
	public DiffTree() {
		// empty three-column model
		this(new AbstractTreeTableModel() {

			@Override
			public int getColumnCount() {
				// Column 0 is the tree and columns 1 and 2 are the left and right sides, which the
				// cell renderer relies on.
				return 3;
			}

			@Override
			public Object getValueAt(Object node, int column) {
				return null;
			}
			
			@Override
			public Object getChild(Object parent, int index) {
				return null;
			}

			@Override
			public int getChildCount(Object parent) {
				return 0;
			}

			@Override
			public int getIndexOfChild(Object parent, Object child) {
				return 0;
			}

		}, null);

	}

	public DiffTree(TreeTableModel treeTableModel, Constants.Mode source) {

		// Goes through the override below, which reads columns 1 and 2, so the model needs at
		// least three columns.
		setTreeTableModel(treeTableModel);

		if (source != null) {
			this.source = source;
		}

		setTreeCellRenderer(new DiffTreeRenderer());
		setDefaultRenderer(Object.class, new DiffTreeTableCellRenderer());

		Highlighter highlighter = HighlighterFactory.createAlternateStriping(
				Color.white, HighlighterFactory.GENERIC_GRAY);
		setHighlighters(new Highlighter[] { highlighter });

		// Single selection keeps the highlighted row matching the one node held in selection.
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		getTableHeader().setReorderingAllowed(false);
		setShowGrid(false, true);

		// The tree registers itself with the bus here; handleEvent then receives the types in
		// SUPPORTED_EVENTS.
		Bus.getInstance().addListener(this);

		final JMenuItem compareItem = new JMenuItem("Compare Files",
				TreeTypes.getInstance().getSmallIcon("compare"));
		compareItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				doCompare();
			}
		});

		final JMenuItem copyLRItem = new JMenuItem("Copy Left to Right",
				TreeTypes.getInstance().getSmallIcon("next"));
		copyLRItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				doLRCopy();
			}
		});

		final JMenuItem copyRLItem = new JMenuItem("Copy Right to Left",
				TreeTypes.getInstance().getSmallIcon("previous"));
		copyRLItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				doRLCopy();
			}
		});

		// Items are added only when their validate method passes at the moment the menu opens, so
		// the menu always matches the current selection.
		popup.addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				LOG.debug("Menu item event: " + e);
				if (validateDiff()) {
					popup.add(compareItem);
				}

				if (validateLRCopy()) {
					popup.add(copyLRItem);
				}

				if (validateRLCopy()) {
					popup.add(copyRLItem);
				}
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// Clearing on hide stops items from being added a second time the next time the
				// menu opens.
				popup.removeAll();
			}
		});

		addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				LOG.debug("mouse pressed");

				// Selecting first means a right-click on a row that is not highlighted acts on
				// that row, not on the old selection.
				ensureRowSelect(e);

				// The popup trigger is checked on both press and release because Swing platforms
				// differ on which of the two reports it.
				if (e.isPopupTrigger()) {
					checkPopup(e);
				}

			}

			@Override
			public void mouseReleased(MouseEvent e) {
				LOG.debug("mouse released");

				ensureRowSelect(e);

				if (e.isPopupTrigger()) {
					checkPopup(e);
				}

			}

			@Override
			public void mouseClicked(MouseEvent e) {
				LOG.debug("mouse clicked");

				ensureRowSelect(e);

				// A double-click opens the file comparison only when validateDiff passes, which
				// means a DIFFTEXT row.
				if (e.getClickCount() == 2) {

					TreePath path = getPathForLocation(e.getX(), e.getY());
					if (path == null) {
						return;
					}
					DiffTreeTableNode node = (DiffTreeTableNode) path
							.getLastPathComponent();
					LOG.debug("Double click: " + node);

					if (validateDiff()) {
						LOG.debug("doing compare");
						doCompare();
					}
				}
			}

		});

	}

	/**
	 * Maps the pointer to a row, records that row's node, highlights it, and sends DIFF_SELECT on
	 * every hit, even when the row is already selected.
	 */
	private void ensureRowSelect(MouseEvent me) {
		LOG.debug("ensureRowSelect");
		int row = rowAtPoint(me.getPoint());
		TreePath path = getPathForRow(row);
		if (path != null) {
			selection = (DiffTreeTableNode) path.getLastPathComponent();
			if (selection != null) {
				getSelectionModel().setSelectionInterval(row, row);
				Bus.getInstance().sendEvent(BusEvent.Type.DIFF_SELECT);
			}
		}
	}

	public EnumSet<com.lannobex.portalspy.event.BusEvent.Type> listenForEvents() {
		return SUPPORTED_EVENTS;
	}

	/**
	 * Asks for delivery on the Swing event thread, because handleEvent changes components.
	 */
	public boolean listenOnEDT() {
		return true;
	}

	public void handleEvent(BusEvent event) {

		switch (event.getType()) {

		case ASSET_REFRESH_COMPLETE:
		case CONFIG_REFRESH_COMPLETE:
			LOG.debug("refreshing tree table");
			// With no selection the refresh is skipped. successfulCompletion uses the same pair of
			// updateUI followed by a new cell renderer.
			if (selection != null) {
				((DiffTreeTableModel) getTreeTableModel()).refresh(selection);
				updateUI();
				setDefaultRenderer(Object.class, new DiffTreeTableCellRenderer());
			}
			break;
			
		case ASSET_MODIFIED:

			TreeType treeType = (TreeType) event.getArg("TreeType");
			if (treeType != null) {
				FileInfo fileInfo = (FileInfo) treeType
						.getProperty("fileInfo");
				if (fileInfo != null) {
					// Zeroes the checksum held in the item's FileInfo. Events that lack a TreeType
					// argument or a fileInfo property are ignored.
					fileInfo.setChecksum(0L);
				}
			}
			break;

		case RESOURCE_CLOSE:
		case RESOURCE_REMOVE:

			// Only instance and CAR resources matter here: the window closes when the closed or
			// removed resource's uid matches either side's resource.
			Class type = (Class) event.getArg("portalResourceType");
			if (PortalInstanceResource.class.equals(type) || PortalCARResource.class.equals(type)) {
			
				String uid = (String) event.getArg("uid");
				DiffTreeTableModel model = (DiffTreeTableModel) this.getTreeTableModel();
				
				// Both sides are cast to TreeTypeDiffSide, so the model must supply that type for
				// both.
				TreeTypeDiffSide leftside = (TreeTypeDiffSide) model.getLeftSide();
				TreeTypeDiffSide rightside = (TreeTypeDiffSide) model.getRightSide();
				
				if (leftside.getPortalResource().getUID().equals(uid)
						|| rightside.getPortalResource().getUID().equals(uid)) {
				
					closeWindow();
				}
			}
			break;

		case RESOURCE_REMOVEALL:
			// Closes without checking which resources were removed.
			closeWindow();
		}
	}
	
	/**
	 * Walks up the parent chain to the first Window and hides it, so the tree must sit inside a
	 * Window.
	 */
	private void closeWindow() {
		
		Container parent = getParent();
		while (!(parent instanceof Window)) {
			parent = parent.getParent();
		}
		parent.setVisible(false);
	}

	/**
	 * Bar used by transferSupport during copies and turned on here.
	 */
	public void setProgressBar(JProgressBar bar) {
		transferSupport.setProgressBar(bar);
		transferSupport.setProgressBarEnabled(true);
	}

	public Constants.Mode getSource() {
		return source;
	}

	public void setSource(Constants.Mode source) {
		this.source = source;
	}
	
	/**
	 * Sets the side column tooltips to their column names, expands every row, and widens the tree
	 * column to 400 each time a model is set.
	 */
	public void setTreeTableModel(TreeTableModel model) {
		super.setTreeTableModel(model);
		getColumnExt(1).setToolTipText(model.getColumnName(1));
		getColumnExt(2).setToolTipText(model.getColumnName(2));
		expandAll();
		getColumnExt(0).setPreferredWidth(400);
	}

	protected void checkPopup(MouseEvent e) {

		// The menu shows only if at least one item would be added, so it never opens empty.
		if (validateDiff() || validateLRCopy() || validateRLCopy()) {
			popup.show((JComponent) e.getSource(), e.getX(), e.getY());
		}

	}

	/**
	 * True only for DIFFTEXT rows: DIFFFILE rows show a difference but cannot be compared.
	 */
	public boolean validateDiff() {
		return (selection != null && DiffTreeTableModel.ResultType.DIFFTEXT == selection
				.getDiffResult());
	}

	/**
	 * Needs a left object and a right portal resource. LEFT rows need an exportable component.
	 * LEFTTEXT and LEFTFILE rows need their parent folder to exist on the right; for example, a
	 * file under folder "/a" qualifies only if the right side's folder paths contain "/a". DIFF
	 * rows need a right file that is not read-only and not a PropSetFileInfo. Any other result
	 * gives false.
	 */
	public boolean validateLRCopy() {
		boolean retval = false;
		if (selection != null) {

			TreeType leftIT = (TreeType) selection.getLeftObject();
			TreeType rightIT = (TreeType) selection.getRightObject();
			PortalResource rightResource = selection.getRightPortalResource();

			if (leftIT != null && rightResource != null) {
				switch (selection.getDiffResult()) {

				case LEFT:
					AssetInfo assetInfo = (AssetInfo) leftIT
							.getProperty("assetInfo");
					retval = assetInfo != null && assetInfo.isExportable();
					break;
				case LEFTTEXT:
				case LEFTFILE:
					String parentPath = getParentPath();
					if (parentPath != null) {
						DiffTreeTableModel model = (DiffTreeTableModel) getTreeTableModel();
						if (model.getRightSide().getFolderPaths().contains(
								parentPath)) {
							retval = true;
						}
					}
					break;
				case DIFFTEXT:
				case DIFFFILE:
					FileInfo rightFI = (FileInfo) rightIT
							.getProperty("fileInfo");
					retval = !rightFI.isReadOnly()
							&& !(rightFI instanceof PropSetFileInfo);
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * Mirror of validateLRCopy: it needs a right object and a left resource, and checks the left
	 * side's folders and file.
	 */
	public boolean validateRLCopy() {
		boolean retval = false;
		if (selection != null) {

			TreeType leftIT = (TreeType) selection.getLeftObject();
			TreeType rightIT = (TreeType) selection.getRightObject();
			PortalResource leftResource = selection
					.getLeftPortalResource();

			if (rightIT != null && leftResource != null) {
				switch (selection.getDiffResult()) {

				case RIGHT:
					AssetInfo assetInfo = (AssetInfo) rightIT
							.getProperty("assetInfo");
					retval = assetInfo != null && assetInfo.isExportable();
					break;
				case RIGHTTEXT:
				case RIGHTFILE:
					String parentPath = getParentPath();
					if (parentPath != null) {
						DiffTreeTableModel model = (DiffTreeTableModel) getTreeTableModel();
						if (model.getLeftSide().getFolderPaths().contains(
								parentPath)) {
							retval = true;
						}
					}
					break;
				case DIFFTEXT:
				case DIFFFILE:
					FileInfo leftFI = (FileInfo) leftIT
							.getProperty("fileInfo");
					retval = !leftFI.isReadOnly()
							&& !(leftFI instanceof PropSetFileInfo);
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * Path of the selected node's parent row, or null when there is no selection or the parent is
	 * not a DiffTreeTableNode.
	 */
	private String getParentPath() {
		String retval = null;
		if (selection != null) {
			TreeTableNode node = selection.getParent();
			if (node != null && node instanceof DiffTreeTableNode) {
				retval = ((DiffTreeTableNode) node).getPath();
			}
		}
		return retval;
	}

	/**
	 * Passes both side objects to Events.diff; does nothing when no row is selected.
	 */
	public void doCompare() {
		if (selection != null) {

			TreeType leftIT = (TreeType) selection.getLeftObject();
			TreeType rightIT = (TreeType) selection.getRightObject();

			Events.diff(leftIT, rightIT);
		}
	}

	public void doLRCopy() {
		LOG.debug("Do L-R copy");

		// Reads selection without a null check, so callers run this only after a row is selected,
		// as the popup and its validate methods do.
		TreeType sourceIT = (TreeType) selection.getLeftObject();

		TreeType targetIT = (TreeType) selection.getRightObject();

		PortalResource destinationPortal = selection
				.getRightPortalResource();

		doCopy(sourceIT, targetIT, destinationPortal);
		rightChangeCount++;
	}

	public void doRLCopy() {
		LOG.debug("Do R-L copy");

		TreeType sourceIT = (TreeType) selection.getRightObject();

		TreeType targetIT = (TreeType) selection.getLeftObject();

		PortalResource destinationPortal = selection
				.getLeftPortalResource();

		doCopy(sourceIT, targetIT, destinationPortal);
		leftChangeCount++;
	}

	private void doCopy(TreeType source, TreeType target,
			PortalResource destinationPortal) {

		// For live instance destinations, a failed lock check ends the copy before any transfer,
		// event or copyNode change.
		if (destinationPortal instanceof PortalInstanceResource) {
			if (!Events.lockCheck((PortalInstanceResource) destinationPortal)) {
				return;
			}
		}

		copyNode = selection;
		// assetInfo is checked first, so an item that has both properties is copied as a
		// component.
		if (source.getProperty("assetInfo") != null) {
			doComponentCopy(source, destinationPortal);
		} else if (source.getProperty("fileInfo") != null) {
			doFileCopy(source, target, destinationPortal);
		}

		// Sent as soon as the transfer call returns, not when it completes. This tree also
		// receives the event, so handleEvent zeroes the source file's checksum.
		BusEvent event = new BusEvent(BusEvent.Type.ASSET_MODIFIED);
		event.setArg("DiffOperation", true);
		event.setArg("TreeType", source);
		event.setArg("DiffTreeTableNode", selection);
		Bus.getInstance().sendEvent(event);		
	}

	private void doComponentCopy(TreeType source,
			PortalResource destinationPortal) {
		List<TreeType> sourceIT = new ArrayList<TreeType>();
		sourceIT.add(source);
		// Errors are logged and not rethrown, so doCopy still sends its ASSET_MODIFIED event.
		try {
			transferSupport.transfer(sourceIT, destinationPortal, true, this);
		} catch (TransferException e) {
			LOG.error(e);
		}
	}

	/**
	 * Finds the destination folder and hands transferSupport a map with one entry from the source
	 * file to that folder.
	 */
	private void doFileCopy(TreeType source, TreeType target,
			PortalResource destinationPortal) {

		TreeType parentIT;

		// With an existing target, the file goes into the target's folder. Otherwise it goes into
		// the opposite-side object of the parent row; for example, a left-only file goes into the
		// parent row's right folder.
		if (target != null) {
			parentIT = (TreeType) target.getParent();
		} else {
			if (source.equals(selection.getLeftObject())) {
				parentIT = (TreeType) ((DiffTreeTableNode) selection
						.getParent()).getRightObject();
			} else {
				parentIT = (TreeType) ((DiffTreeTableNode) selection
						.getParent()).getLeftObject();
			}
		}

		LOG.debug("Copy-to parent: " + parentIT.getPath());

		Map<TreeType, TreeType> filesToTransfer = new HashMap<TreeType, TreeType>(
				1);
		filesToTransfer.put(source, parentIT);

		// Errors are logged only, so doCopy continues to its event.
		try {
			transferSupport
					.transferFiles(filesToTransfer, destinationPortal, this);
		} catch (TransferException e) {
			LOG.error(e);
		}
	}

	/**
	 * Removes the copied row from its parent and redraws with a new cell renderer.
	 */
	public void successfulCompletion(Object arg) {
		if (copyNode != null) {
			copyNode.removeFromParent();
		}
		updateUI();
		setDefaultRenderer(Object.class, new DiffTreeTableCellRenderer());
	}

	/**
	 * A failed transfer leaves the row and the tree unchanged.
	 */
	public void failedCompletion(Throwable t, Object arg) {
	}

	/**
	 * Shows the placeholder tree alone in a 400 by 600 frame.
	 */
	public static void main(String[] args) throws Exception {

		JFrame f = new JFrame();
		JScrollPane sp = new JScrollPane(new DiffTree());
		f.getContentPane().add(sp);
		f.setSize(400, 600);
		f.setLocation(400, 600);
		f.setVisible(true);
	}
}
