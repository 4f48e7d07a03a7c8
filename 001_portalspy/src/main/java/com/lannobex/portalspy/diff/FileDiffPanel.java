/*
 * Shows a two-pane text diff of two FileDiffNode objects on top of the JMeld buffer diff panel,
 * lets the user save either pane, and hides its enclosing window when the compared resources go
 * away. setFileDiffNodes builds a JMDiffNode from the nodes' temp files and pushes read-only flags
 * into the JMeld editor settings singleton, which saveInBackground later reads to decide whether a
 * pane may be written. Saves run on a SwingWorker, while bus events arrive on the event dispatch
 * thread and are matched against the current nodes' resource UIDs.
 */
package com.lannobex.portalspy.diff;

import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.PortalInstanceResource;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jmeld.settings.EditorSettings;
import org.jmeld.settings.JMeldSettings;
import org.jmeld.ui.FilePanel;
import org.jmeld.ui.OpenBufferDiffPanel;
import org.jmeld.ui.text.BufferDocumentIF;
import org.jmeld.util.node.JMDiffNode;
import org.jmeld.util.node.JMDiffNodeFactory;

/**
 * Renderer panel for DiffNodes.
 */
public class FileDiffPanel extends OpenBufferDiffPanel implements BusListener {
	private static final Log LOG = LogFactory.getLog(FileDiffPanel.class);


	/**
	 * Only close, remove and remove-all resource events reach handleEvent.
	 */
	private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(BusEvent.Type.RESOURCE_CLOSE, BusEvent.Type.RESOURCE_REMOVE, BusEvent.Type.RESOURCE_REMOVEALL);
	

	/**
	 * Both nodes stay null until the first setFileDiffNodes call; handleEvent and saveInBackground
	 * check for null before using them.
	 */
	protected FileDiffNode leftNode = null;
	protected FileDiffNode rightNode = null;

	public FileDiffPanel() {
		super(null);

		LOG.debug("Font: " + getFont());
		LOG.debug("Font size: " + getFont().getSize());

		// Panel 0 is the left buffer, panel 2 the right one.
		FilePanel leftFP = getFilePanel(0);
		getSaveButton(leftFP).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				save(0);
			}
		});
		
		FilePanel rightFP = getFilePanel(2);
		getSaveButton(rightFP).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				save(2);
			}
		});
		
		// Registering here means the panel receives bus events from creation on, even before any
		// nodes are set.
		Bus.getInstance().addListener(this);
	}
	
	public EnumSet<BusEvent.Type> listenForEvents() {
		return SUPPORTED_EVENTS;
	}

	/**
	 * Events are handled on the event dispatch thread, so closeWindow may touch Swing components
	 * directly.
	 */
	public boolean listenOnEDT() {
		return true;
	}

	public void handleEvent(BusEvent event) {
		switch(event.getType()) {
		case RESOURCE_CLOSE:
		case RESOURCE_REMOVE:
			// Only instance and CAR resources are matched; a close of any other resource type is
			// ignored even if its UID matches.
			Class type = (Class)event.getArg("portalResourceType");
			if(PortalInstanceResource.class.equals(type) || PortalCARResource.class.equals(type)) {
				String uid = (String)event.getArg("uid");
				// Both nodes must be set, and closing the resource behind either pane hides the
				// window.
				if((leftNode != null) && (rightNode != null) && (uid != null) && (uid.equals(leftNode.getPortalResource().getUID()) || uid.equals(rightNode.getPortalResource().getUID()))) {
					closeWindow();
				}
			}
			break;
		case RESOURCE_REMOVEALL:
			// Removing all resources hides the window whether or not nodes were set.
			closeWindow();
			break;
		default: // Do nothing.
		}
	}

	/**
	 * The panel index picks both the buffer to write and which node is saved; only 0 and 2 are
	 * wired to buttons.
	 */
	private void save(int panel) {
		final JButton saveButton = getSaveButton(filePanels[panel]);

		SwingWorker saver = new SwingWorker<Object, Void>() {
			protected Object doInBackground() throws Exception {
				// Runs off the event dispatch thread; an exception thrown here is rethrown by get
				// in done.
				saveInBackground(panel);
				return null;
			}
			protected void done() {
				try {
					get();
					// The button is disabled only after a successful save, so on failure it stays
					// enabled for a retry.
					saveButton.setEnabled(false);
				} catch (Exception e) {
					LOG.error("Unable to save text file.", e);
					// get wraps the worker's exception in an ExecutionException around the
					// RuntimeException from saveInBackground, so the cause's message is shown when
					// there is one.
					JOptionPane.showMessageDialog(FileDiffPanel.this,
							e.getCause() != null ? e.getCause().getMessage() : e.getMessage(),
							"Problem writing file", JOptionPane.ERROR_MESSAGE);
				} finally {
					// Undoes the LOGO_ON event and wait cursor whether the save worked or failed.
					Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};

		saver.execute();
		// done is posted to the event dispatch thread, which is busy running this click, so these
		// lines take effect before done clears them.
		Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	
	protected void saveInBackground(int panel) {
		EditorSettings edSet = JMeldSettings.getInstance().getEditor();
		FilePanel fp = getFilePanel(panel);
		BufferDocumentIF buffdoc = fp.getBufferDocument();
		// The flags are whatever setFileDiffNodes last stored in the editor settings.
		boolean readonly = panel == 2 ? edSet.getRightsideReadonly() : edSet.getLeftsideReadonly();
		FileDiffNode node = panel == 2 ? rightNode : leftNode;

		// Nothing is written if the pane is read-only, no node is set, there is no buffer, or the
		// buffer is unchanged.
		if (!readonly && node != null && buffdoc != null && buffdoc.isChanged()) {
			try {
				// The buffer is written first, then node.save runs; FILE_REFRESH is sent only if
				// both succeed.
				buffdoc.write();
				node.save();
				Bus.getInstance().sendEvent(BusEvent.Type.FILE_REFRESH);
			} catch (Exception ex) {
				throw new RuntimeException("Can't write file "
						+ node.getTitle(), ex);
			}
		}
	}

	private void closeWindow() {
		Container c = getParent();
		// Climbs the parent chain to the nearest Window; the panel is expected to be inside one
		// when this runs.
		while(!(c instanceof Window)) {
			c = c.getParent();
		}
		// The window is hidden, not disposed.
		c.setVisible(false);
	}
	
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		
		// Keep the JMeld editor font in sync with this panel.
		EditorSettings edSet = JMeldSettings.getInstance().getEditor();
		edSet.setFont(getFont());
		edSet.enableCustomFont(true);
	}
	
	public boolean setFileDiffNodes(FileDiffNode leftNode, FileDiffNode rightNode) throws DiffException {
		boolean retval = false;

		// Rebuilds only when either node differs by equals from the current one; equal nodes
		// return false without a new diff.
		if( !leftNode.equals(this.leftNode) || !rightNode.equals(this.rightNode)) {
			try {
				// The fields are set before the diff is built, so they hold the new nodes even if
				// building fails.
				this.leftNode = leftNode;
				this.rightNode = rightNode;
	
				String leftTitle = leftNode.getTitle();
				String rightTitle = rightNode.getTitle();
	
				// Diffs the nodes' temp files, each labelled with its node's title.
				JMDiffNode diffNode = JMDiffNodeFactory.create(leftTitle, leftNode.getTempFile(), rightTitle, rightNode.getTempFile());
				diffNode.diff();
				EditorSettings edSet = JMeldSettings.getInstance().getEditor();
				edSet.setLeftsideReadonly(leftNode.isReadOnly());
				edSet.setRightsideReadonly(rightNode.isReadOnly());
				edSet.setShowLineNumbers(true);
				setDiffNode(diffNode);
	
				FilePanel leftFP = getFilePanel(0);
				FilePanel rightFP = getFilePanel(2);
				getFileLabel(leftFP).setText(leftTitle);
				getFileLabel(rightFP).setText(rightTitle);
	
				retval = true;
			} catch(DiffException de) {
				throw de;
			} catch (Exception e) {
				// Any other failure is wrapped so callers see only DiffException.
				throw new DiffException(e);
			}
		}
		return retval;
	}
}
