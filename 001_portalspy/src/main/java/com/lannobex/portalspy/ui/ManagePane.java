/*
 * Editor tab that shows one file's text, taken from a LocalFileInfo in memory or fetched from a
 * portal server through ResourceManager. The constructor hands the shared toolbar controls to the
 * CodeEditor and then processes the opening event, which loads the file. Loads and saves run as
 * SwingWorkers: runningWorker tracks the latest one, a new request cancels one that is unfinished,
 * and LOGO_ON/LOGO_OFF bus events bracket the work. A finished load shows the toolbar buttons and
 * switches an enclosing CardLayout to the "editor" card.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.adapter.client.PortalClientAdapter;
import com.lannobex.portalspy.adapter.shared.static015.PropSetFileInfo;
import com.lannobex.portalspy.car.LocalFileInfo;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.ServerResource;

import java.awt.CardLayout;
import java.awt.Container;
import java.util.EnumSet;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagePane extends CodePane {
	private static final Log LOG = LogFactory.getLog(ManagePane.class);
	/**
	 * ASSETS_SHOW and CONFIG_SHOW are not listed here, so handleEvent runs those cases only when
	 * called directly, as the constructor and ManageTabPane do.
	 */
	private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(
			BusEvent.Type.FILE_REFRESH, 
			BusEvent.Type.FILE_RENAME);
	private static final String CARD_NAME = "editor";
	private CardLayout cards;
	private Container card;
	
	public ManagePane() {
		
	}

	public ManagePane(SimpleInternalFrame frame, JButton themeButton,
			JButton saveButton, JButton refreshButton, 
			JTextField searchTextField, JToggleButton searchToggleButton,
			BusEvent evt) {
		this.frame = frame;
		CodeEditor codeEditor = (CodeEditor)getTextComponent();
		codeEditor.setThemeButton(themeButton);
		codeEditor.setSaveButton(saveButton);
		codeEditor.setRefreshButton(refreshButton);
		codeEditor.setSearchTextField(searchTextField);
		codeEditor.setSearchToggleButton(searchToggleButton);
		handleEvent(evt);
		
	}
	@Override
	public EnumSet<BusEvent.Type> listenForEvents() {
		
		return SUPPORTED_EVENTS;
	}

	@Override
	public void handleEvent(BusEvent evt) {
		LOG.debug("CodePane received event type: " + evt.getType());
		switch(evt.getType()) {
			// Open events always reload. The refresh and rename events below reload only a pane
			// that is on screen.
			case ASSETS_SHOW:
			case CONFIG_SHOW:
				parseEvent(evt);
				refresh();
				break;
			case FILE_REFRESH:
				if(isShowing()) {
					refresh();
				}
				break;
			case FILE_RENAME:
				if(fileInfo.equals(evt.getArg("fileInfo")) && isShowing()) {
					refresh();
				}
			default:
				break;
		}
	}
	
	public void save() {
		// The superclass saves any file that is not a LocalFileInfo; only in-memory files take the
		// worker path below.
		if(!(fileInfo instanceof LocalFileInfo)) {
			super.save();
			return;
		}
		if(runningWorker != null && !runningWorker.isDone()) {
			LOG.debug("cancelling worker");
			runningWorker.cancel(true);
			Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
		}
		
		SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

			@Override
			public String doInBackground() throws Exception {
				String contents = getText();
				((LocalFileInfo)fileInfo).setContents(contents);
				fireTextSetEvent(contents);
				return null;
			}
			
			@Override
			protected void done() {
				try {
					get();
					setModified(false);
					runningWorker = null;
				} catch(Exception e) {
					LOG.error("Unable to save CAR file.", e);
				} finally {
					Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
				}
			}
			
		};
		runningWorker = worker;
		Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
		worker.execute();
	}
	public void refresh() {
		if(runningWorker != null && !runningWorker.isDone()) {
			LOG.debug("cancelling worker");
			runningWorker.cancel(true);
			Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
		}
		
		SwingWorker<String, Object> worker = new SwingWorker<String, Object>() {

			@Override
			public String doInBackground() {
				String fileContents = "";
				// Local content is cast to String. Remote property sets are read as text through
				// PortalClientAdapter, and other remote paths are read as text files.
				if(fileInfo instanceof LocalFileInfo) {
					fileContents = (String)((LocalFileInfo)fileInfo).getContents();
				} else {
					try {
						ServerResource sr = (ServerResource) 
								ResourceManager.getInstance().getResource(portalID);
						if(fileInfo instanceof PropSetFileInfo) {
							PortalClientAdapter portalAdapter = 
									(PortalClientAdapter) sr.getAdapter();
							fileContents = portalAdapter
									.getPropertiesSetAsText(fileInfo.getPath());
						} else {
							fileContents = sr.getAdapter().getTextFile(
									fileInfo.getPath());
						}
					} catch (Exception e) {
						LOG.error("Unable to retreive remote portal text file.",
								e);
						// The wrapped exception comes back out of get in done, which logs it and
						// leaves the editor text unchanged.
						throw new RuntimeException(e);
					}

				}
				return fileContents;
			}
			
			@Override
			protected void done() {
				try {
					setText(get());
					
					
					CodeEditor codeEditor = (CodeEditor)getTextComponent();
					JButton refresh = codeEditor.getRefreshButton();
					JButton manageUpdate = codeEditor.getSaveButton();
					JButton themeButton = codeEditor.getThemeButton();
					JToggleButton searchToggle = codeEditor
							.getSearchToggleButton();
					refresh.setVisible(true);
					manageUpdate.setVisible(true);
					themeButton.setVisible(true);
					searchToggle.setVisible(true);
					checkCards();
					runningWorker = null;
				} catch(Exception e) {
					LOG.error("Unable to retreive remote portal log.", e);
				} finally {
					Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
				}
			}
			
		};
		runningWorker = worker;
		Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
		worker.execute();
	}
	/**
	 * The first call walks up the parents to the nearest container using a CardLayout, caches it
	 * and shows the "editor" card; later calls reuse the cache. If no such container is found,
	 * card becomes this pane and cards stays null, so the search never repeats and later calls do
	 * nothing.
	 */
	private void checkCards() {
		if(cards != null) {
			cards.show(card, CARD_NAME);
		} else if(card == null) {
			card = getParent();
			
			while(card != null) {
				if(card.getLayout() instanceof CardLayout) {
					cards = (CardLayout)card.getLayout();
					cards.show(card, CARD_NAME);
					break;
				}
				card = card.getParent();
				
			}
			if(card == null) {
				card = this;
			}
		}
	}
}
