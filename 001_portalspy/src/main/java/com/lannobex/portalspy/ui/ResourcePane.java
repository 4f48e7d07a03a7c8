/*
 * Shows the portal instance, WEM, CAR and directory resources known to the ResourceManager as a
 * column of links in a task pane, ordered by each resource's sort value. refreshUI makes the
 * existing ResourceLink children match the current resource list: it drops stale links, adds
 * missing ones, updates titles and icons, and moves links into place. Each link has a popup menu
 * and a double-click handler that send text commands to the parent frame, so setParentFrame should
 * be called before links are used. Bus resource events re-sort resources and refresh the view.
 * Drops of native files or local tree nodes go to TransferSupport, with an optional UID to insert
 * before.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.resource.DirResource;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.SSOResource;
import com.lannobex.portalspy.resource.ServerResource;
import com.lannobex.portalspy.resource.WEMResource;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.tree.TreeTypeTransferable;
import com.lannobex.portalspy.tree.TreeTypes;
import com.lannobex.portalspy.xfer.TransferException;
import com.lannobex.portalspy.xfer.TransferSupport;

import de.javasoft.swing.JYTaskPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ColorUIResource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.jdesktop.swingx.JXTaskPaneContainer;
import org.milalix.framework.AbstractFrame;
import org.milalix.framework.SwiXComponent;

public class ResourcePane extends JYTaskPane implements BusListener, SwiXComponent, DropTargetListener
{
	private static final Log LOG = LogFactory.getLog(ResourcePane.class);
	/**
	 * Returned by listenForEvents as the set of bus event types this pane handles.
	 */
	private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(BusEvent.Type.RESOURCE_ADD, BusEvent.Type.RESOURCE_REMOVE, BusEvent.Type.RESOURCE_MODIFY, BusEvent.Type.RESOURCE_OPEN, BusEvent.Type.RESOURCE_INSERT, BusEvent.Type.RESOURCE_CLOSE, BusEvent.Type.RESOURCE_CHANGEALL , BusEvent.Type.RESOURCE_REMOVEALL);
	/**
	 * Receives every command string built by the links and menus; it stays null until
	 * setParentFrame, and only the Remove handler checks for null, falling back to
	 * ResourceManager.
	 */
	private AbstractFrame parentFrame;
	private ResourceLink sortOver = null;
	/**
	 * Does the actual file and tree-node transfers requested by drop.
	 */
	private TransferSupport transferSupport = new TransferSupport(); 

	public ResourcePane()
	{
		super();

		LOG.debug("init");

		// The DropTarget binds itself to this component, so no reference to it needs to be kept;
		// this pane is also its listener.
		new DropTarget(this, this);

		// Registers for bus events; they arrive through handleEvent.
		Bus.getInstance().addListener(this);
	}

	public void refreshUI()
	{
		LOG.debug("ResourcePaneGroup.refreshUI");

		// Starts empty so that a failed listing below still leaves a usable list; in that case
		// every link except UID "0" is removed.
		List<? extends PortalResource> allResources = new ArrayList<PortalResource>();
		try
		{
			allResources = ResourceManager.getInstance().listResources(PortalInstanceResource.class,
					WEMResource.class, PortalCARResource.class, DirResource.class);
		}
		catch(ResourceException pre)
		{
			LOG.error("Portal resource exception.", pre);
		}

		Map<String, String> prUIDMap = new HashMap<String, String>();
		// UID "0" has no resource behind it, so it is added here to keep any link with that UID
		// from being removed in the pass below.
		prUIDMap.put("0", "Connect");
		for(PortalResource pr : allResources)
		{
			prUIDMap.put(pr.getUID(), pr.getDisplayName());
		}

		Map<String, ResourceLink> componentUIDMap = new HashMap<String, ResourceLink>();
		// First pass: remove links whose UID no longer exists and index the survivors by UID.
		// getComponents returns an array, so removing while looping is fine.
		for(Component c : getContentPane().getComponents())
		{
			if(!(c instanceof ResourceLink))
			{
				continue;
			}

			ResourceLink linkbutton = (ResourceLink) c;
			String componentUID = linkbutton.getUID();
			LOG.debug("component UID: " + componentUID);
			if(!prUIDMap.containsKey(componentUID))
			{
				remove(linkbutton);
			}
			else
			{
				componentUIDMap.put(componentUID, linkbutton);
			}
		}

		// Update the sort values so there are no gaps.
		int sortValue = 1;
		// The counter is pre-incremented, so the first counted resource gets 2 and aims for
		// content index 1. For example, stored values 2, 5 and 6 become 2, 3 and 4, and the last
		// two are saved. "ntlm" is skipped and uses no number.
		for(PortalResource pr : allResources)
		{
			String prUID = pr.getUID();
			if("ntlm".equals(prUID))
			{
				continue;
			}

			if(pr.getSortValue() != ++sortValue)
			{
				LOG.debug("saving new sort value for resource " + pr.getDisplayName());
				pr.setSortValue(sortValue);
				try
				{
					// A failed save is only logged; the new value stays in memory and is used for
					// placement anyway.
					pr.save(false);
				}
				catch (ResourceException e)
				{
					LOG.error(e);
				}
			}

			String prTitle = pr.getDisplayName();
			ResourceLink linkbutton = componentUIDMap.get(prUID);

			// Any other resource type leaves the icon null.
			Icon icon = null;
			if(pr instanceof PortalInstanceResource || pr instanceof WEMResource)
			{
				icon = TreeTypes.getInstance().getSmallIcon("portal");
			}
			else if(pr instanceof PortalCARResource)
			{
				icon = TreeTypes.getInstance().getSmallIcon("car");
			}
			else if(pr instanceof SSOResource)
			{
				icon = TreeTypes.getInstance().getSmallIcon("sso");
			}
			else if(pr instanceof DirResource)
			{
				icon = TreeTypes.getInstance().getSmallIcon("dir");
			}

			if(linkbutton == null)
			{
				linkbutton = createResourceLink(pr, icon);
				// Target index is sortValue-1 unless it is past the end, in which case -1 appends.
				// For example, with 2 components and sortValue 4 the link is appended; with 5
				// components and sortValue 3 it goes to index 2.
				add(linkbutton, getContentPane().getComponentCount()-1 < sortValue ? -1 : sortValue-1);
			}
			else if(!prTitle.equals(linkbutton.getText()))
			{
				linkbutton.setText(prTitle);
			}

			// See if we need to incur a resort
			linkbutton.setIcon(pr.isOpen() ? icon : ImageUtils.gray(icon));

			// A link already at index sortValue-1 stays put. Otherwise it is removed and
			// reinserted.
			int compCount = getContentPane().getComponentCount();
            if(compCount >= sortValue && linkbutton == getContentPane().getComponent(sortValue-1))
			{
				continue;
			}

			// Resort
			remove(linkbutton);
			// compCount was taken before the removal, so compCount-1 is the count after it; a
			// target at or beyond that count appends.
			add(linkbutton, compCount-1 < sortValue ? -1 : sortValue-1);
		}

		// Re-lays out the pane after the adds, removes and moves above.
		updateUI();
	}

	/**
	 * Builds one link. Its action shows connection info. Edit and Remove stay in the popup
	 * permanently; other items are added each time the popup opens, based on resource type and
	 * open state, and removed again when it closes.
	 */
	private ResourceLink createResourceLink(PortalResource pr, Icon icon)
	{
		final Action action = new AbstractAction(pr.getDisplayName())
		{
			public void actionPerformed(ActionEvent e)
			{
				LOG.debug("Clicked " + getTitle());
				parentFrame.executeCommand(e.getSource(), "showConnectionInfo(\""+pr.getUID()+"\")");
			}
		};

		action.putValue(Action.SHORT_DESCRIPTION, pr.getDisplayName());
		action.putValue(Action.SMALL_ICON, icon);

		// The UID is captured once and spliced unquoted-escaped into each command string.
		final String prUID = pr.getUID();
		ResourceLink link = new ResourceLink(this, action, prUID);

		final JPopupMenu popup = new JPopupMenu();
		final JMenuItem editItem = new JMenuItem("Edit");
		editItem.addActionListener(
				e -> parentFrame.executeCommand(e.getSource(), "showConnectionInfo(\""+prUID+"\");editRC()"));

		final JMenuItem deleteItem = new JMenuItem("Remove");
		deleteItem.addActionListener(e -> {
			if(parentFrame != null)
			{
				parentFrame.executeCommand(e.getSource(), "deleteRC(\"" + prUID + "\")");
			}
			else
			{
				try
				{
					ResourceManager.getInstance().deleteResource(prUID);
				}
				catch (ResourceException e1)
				{
					LOG.error(e1);
				}
			}
		});

		final JMenuItem connectItem = new JMenuItem("Connect");
		connectItem.addActionListener(
				e -> parentFrame.executeCommand(e.getSource(), "doConnect(\"" + prUID + "\")"));

		final JMenuItem disconnectItem = new JMenuItem("Disconnect");
		disconnectItem.addActionListener(
				e -> parentFrame.executeCommand(e.getSource(), "doDisconnect(\"" + prUID + "\")"));

		final JMenuItem restartItem = new JMenuItem("Restart");
		restartItem.addActionListener(
				e -> parentFrame.executeCommand(e.getSource(), "doRestart(\"" + prUID + "\")"));

		final JMenuItem openItem = new JMenuItem("Open");
		openItem.addActionListener(
				e -> parentFrame.executeCommand(e.getSource(), "doOpen(\"" + prUID + "\")"));

		final JMenuItem closeItem = new JMenuItem("Close");
		closeItem.addActionListener(
				e -> parentFrame.executeCommand(e.getSource(), "doClose(\"" + prUID + "\")"));

		final JMenuItem administerItem = new JMenuItem("Administer");
		popup.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				// Server resources are handled as either PortalInstanceResource or WEMResource;
				// the else branch casts to WEMResource. Restart is offered only for open portal
				// instances that have a restart script.
				if(pr instanceof ServerResource)
				{
					boolean restartScript = false;
					String adminURL;
					if(pr instanceof PortalInstanceResource)
					{
						PortalInstanceResource pir = (PortalInstanceResource) pr;
						restartScript = pir.hasRestartScript();
						adminURL = pir.getPortalURL();
					}
					else
					{
						adminURL = ((WEMResource) pr).getAppServerURL();
					}

					if(pr.isOpen())
					{
						popup.add(disconnectItem);
						if(restartScript)
						{
							popup.add(restartItem);
						}
					}
					else
					{
						popup.add(connectItem);
					}
					// Drop the listener from an earlier showing so only the current URL is browsed
					for(ActionListener listener : administerItem.getActionListeners())
					{
						administerItem.removeActionListener(listener);
					}
					// The lambda captures adminURL as it is when the popup opens.
					administerItem.addActionListener(
							evt -> parentFrame.executeCommand(evt.getSource(),
									"browse(\"" + adminURL + "\")"));
					popup.add(administerItem);
				}
				else
				{
					popup.add(pr.isOpen() ? closeItem : openItem);
				}
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				// Removing an item that was not added this time does nothing, so all dynamic items
				// can be cleared without tracking which were shown.
				popup.remove(connectItem);
				popup.remove(disconnectItem);
				popup.remove(restartItem);
				popup.remove(openItem);
				popup.remove(closeItem);
				popup.remove(administerItem);
			}

			public void popupMenuCanceled(PopupMenuEvent e) {}
		});

		// Added once here, so the dynamic items appear below Edit and Remove.
		popup.add(editItem);
		popup.add(deleteItem);

		link.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				LOG.debug("mouse pressed: "+e);
				if(e.isPopupTrigger())
				{
					LOG.debug("popup trigger");
					popup.show((JComponent) e.getSource(), e.getX(), e.getY());
					popup.repaint();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				LOG.debug("mouse released: "+e);
				if(e.isPopupTrigger())
				{
					LOG.debug("popup trigger");
					popup.show((JComponent) e.getSource(), e.getX(), e.getY());
					popup.repaint();
				}
			}

			@Override
            public void mouseClicked(MouseEvent e)
			{
				// A double-click acts only on a closed resource: servers are connected, and other
				// resources are opened.
				if(e.getClickCount() == 2)
				{
					LOG.debug("double-click: "+e);
					if(!pr.isOpen())
					{
						if(pr instanceof ServerResource)
						{
							parentFrame.executeCommand(e.getSource(), "doConnect(\"" + prUID + "\")");
						}
						else
						{
							parentFrame.executeCommand(e.getSource(), "doOpen(\"" + prUID + "\")");
						}
					}
				}
			}
		});

		return link;
	}

	/**
	 * For the four listed types, a resource paired with a different UID is moved in front of that
	 * UID. A null UID also differs, so the resource is moved to the end. Other event types only
	 * refresh on REMOVEALL or CHANGEALL, and this includes events with no type argument.
	 */
	public void handleEvent(BusEvent evt)
	{
		Class type = (Class) evt.getArg("portalResourceType");
		if(PortalInstanceResource.class.equals(type) || WEMResource.class.equals(type)
			|| PortalCARResource.class.equals(type) || DirResource.class.equals(type))
		{
			PortalResource res = (PortalResource) evt.getArg("portalResource");
			String uid = (String) evt.getArg("uid");
			// The unbraced if covers only the try, so refreshUI runs for every matching event.
			if((res != null) && !res.getUID().equals(uid))
				try
				{
					insertResource(uid, res);
				}
				catch (ResourceException e)
				{
					LOG.error(e);
				}
			refreshUI();
		}
		else if (evt.getType() == BusEvent.Type.RESOURCE_REMOVEALL
			|| evt.getType() == BusEvent.Type.RESOURCE_CHANGEALL)
		{
			refreshUI();
		}
	}
	
	public EnumSet<BusEvent.Type> listenForEvents()
	{
		return SUPPORTED_EVENTS;
	}

	/**
	 * Returning true asks the bus to call handleEvent on the Swing event dispatch thread, where
	 * refreshUI's component changes belong.
	 */
	public boolean listenOnEDT()
	{
		return true;
	}

	public void setParentFrame(AbstractFrame parentFrame)
	{
		this.parentFrame = parentFrame;
	}

	public AbstractFrame getParentFrame()
	{
		return this.parentFrame;
	}

	public void dragEnter(DropTargetDragEvent dtde)
	{
		LOG.debug("dragEnter");
		// Only drags that ResourceLinkTransferable approves are accepted, and only as a copy.
		if(ResourceLinkTransferable.isValidResourcePaneDrag(dtde))
		{
			LOG.debug("accepting dragEnter");
			dtde.acceptDrag(DnDConstants.ACTION_COPY);
		}
		else
		{
			LOG.debug("rejecting dragEnter");
			dtde.rejectDrag();
		}
	}
	
	public void dragOver(DropTargetDragEvent dtde)
	{
		LOG.debug("dragOver");
	}
	
	public void dropActionChanged(DropTargetDragEvent dtde)
	{
		LOG.debug("dropActionChanged");
	}
	
	public void dragExit(DropTargetEvent dte)
	{
		LOG.debug("dragExit");
		setHighlighted(false);
	}
	
	/**
	 * Rebuilds the whole order with newResource before the resource indexUID names, or at the end
	 * if indexUID is null or its lookup fails. Every changed sort value is renumbered from 2 and
	 * saved. For example, A(2), B(3), C(4) with C inserted before A becomes C=2, A=3, B=4.
	 */
	void insertResource(String indexUID, PortalResource newResource) throws ResourceException
	{
		ResourceManager prm = ResourceManager.getInstance();
		// The list is modified below, so it must be mutable.
		List<PortalResource> allResources = (List<PortalResource>) prm.listResources(PortalInstanceResource.class,
					WEMResource.class, PortalCARResource.class, DirResource.class);
		PortalResource insertAtResource = null;
		if(indexUID != null)
			try
			{
				insertAtResource = prm.getResource(indexUID);
			}
			catch (ResourceException e)
			{
			}
		PortalResource ntlmResource = prm.getResource("ntlm");
		// Removing the resource first prevents a duplicate and makes indexOf reflect positions
		// after the removal.
		allResources.remove(newResource);
		allResources.remove(ntlmResource);
		if(insertAtResource == null)
			allResources.add(newResource);
		else
			allResources.add(allResources.indexOf(insertAtResource), newResource);
		int i = 1;
		for(PortalResource pr : allResources)
			if(pr.getSortValue() != ++i)
			{
				pr.setSortValue(i);
				pr.save(false);
			}
	}

	/**
	 * With no index UID, dropped items are added at the end.
	 */
	public void drop(DropTargetDropEvent dtde)
	{
		drop(dtde, null);
	}

	/**
	 * 
	 * @param dtde The object describing the drop
	 * @param indexUID The UID of the resource to insert new objects before. If null, add to end.
	 */
	public void drop(DropTargetDropEvent dtde, String indexUID)
	{
		boolean success = true;
		LOG.debug("drop on ResourcePane");
		LOG.debug("Drag Source: " + dtde.getSource());

		// Falls back to this pane when there is no main frame.
		Component dialogParent = (Launcher.getMainFrame() != null) ? Launcher.getMainFrame().getFrame() : this;

		// Drops from outside this JVM are read as a file list, or as a text URI list converted to
		// files. Read errors are logged, and whatever files were collected, possibly none, are
		// still passed on.
		if(!dtde.isLocalTransfer() && (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
			|| dtde.isDataFlavorSupported(TreeTypeTransferable.URI_LIST_FLAVOR)))
		{
			LOG.debug("native transfer");
			dtde.acceptDrop(DnDConstants.ACTION_COPY);

			List<File> fileList = new ArrayList<File>();
			if(dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				try
				{
					fileList.addAll((List<File>)dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor));
				}
				catch(Exception e)
				{
					LOG.error(e);
				}
			}
			else
				try
				{
					fileList.addAll(FileUtils.textURIListToFileList((String)dtde.getTransferable().getTransferData(TreeTypeTransferable.URI_LIST_FLAVOR)));
				}
				catch(Exception e)
				{
					LOG.error(e);
				}

			try
			{
				transferSupport.transferFilesToLibrary(fileList, indexUID);
			}
			catch (TransferException e)
			{
				LOG.error(e);
			}
		}
		else if(dtde.isLocalTransfer() && (dtde.isDataFlavorSupported(TreeTypeTransferable.LOCAL_FLAVOR)
			|| dtde.isDataFlavorSupported(TreeTypeTransferable.SERIAL_FLAVOR)))
		{
			LOG.debug("local transfer");
			dtde.acceptDrop(DnDConstants.ACTION_COPY);

			List<TreeType> iconTypes = new ArrayList<TreeType>();
			try
			{
				iconTypes = (List<TreeType>) dtde.getTransferable().getTransferData(TreeTypeTransferable.LOCAL_FLAVOR);
				if(iconTypes != null)
					transferSupport.transferToLibrary(iconTypes, indexUID);
			}
			catch(Exception e)
			{
				LOG.error(e);
			}
		}
		else
		{
			LOG.error("Rejecting drop.");
			dtde.rejectDrop();
			success = false;
		}
		setHighlighted(false);
		// Every path ends the drop, and it reports success unless the drop was rejected, even when
		// reading or transferring failed.
		dtde.dropComplete(success);
	}

	/**
	 * The colours go into the global UIManager defaults, so they reach every task pane group that
	 * later loads its UI, not just this one. updateUI reloads this pane's UI so the change shows
	 * here.
	 */
	void setHighlighted(boolean highlighted)
	{
		ColorUIResource color = highlighted ?
			new ColorUIResource(Constants.GREEN_HIGHLIGHT) : new ColorUIResource(Color.white);
		UIManager.getDefaults().putDefaults(new Object[]
			{
			"TaskPaneGroup.background", color,
			"TaskPaneGroup.titleForeground", color,
			"TaskPaneGroup.specialTitleForeground", color
			});
		updateUI();
	}

	/**
	 * Standalone test window: reads log4j settings from test.properties in the working directory
	 * and shows the pane without a parent frame.
	 */
	public static void main(String[] args) throws Exception
	{
		PropertyConfigurator.configure("test.properties");

		Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(
				(FlavorEvent e) -> LOG.debug("Flavors changed!!!"));

		JFrame frame = new JFrame("Test");
		frame.getContentPane().setLayout(new GridLayout(1,1));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ResourcePane rp = new ResourcePane();
		JXTaskPaneContainer tp = new JXTaskPaneContainer();
		rp.setTitle("Resources");
		// Fills the pane from the ResourceManager before it is shown.
		rp.refreshUI();
		tp.add(rp);
		frame.getContentPane().add(tp);
		frame.pack();
		frame.setLocation(400, 200);
		frame.setVisible(true);
	}
}
