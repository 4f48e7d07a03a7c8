/*
 * Tabbed pane that holds one ManagePane per opened file, each tab keyed by the resource uid joined
 * to the file path. It listens on the bus on the event thread. An ASSETS_SHOW event opens a new
 * tab, or reuses the matching one, and selects it; RESOURCE_CLOSE removes every tab whose key
 * starts with the closed uid. Toolbar controls given through the setters pass to each new
 * ManagePane, and toolbar actions go to the selected CodePane. A popup menu offers Close and Close
 * Others for the tab under the mouse.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.tree.TreeType;

import de.javasoft.swing.JYTabbedPane;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManageTabPane extends JYTabbedPane implements BusListener, SimpleFrameContent {
	private static final Log LOG = LogFactory.getLog(ManageTabPane.class);
	private static final String PATH_KEY = "pathKey";
	private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(
			BusEvent.Type.ASSETS_SHOW,
			BusEvent.Type.RESOURCE_CLOSE);
	private JPopupMenu popupMenu = new JPopupMenu();
	private JButton themeButton;
	private JButton saveButton;
	private JButton refreshButton;
	private JTextField searchTextField;
	private JToggleButton searchToggleButton;
	private int popupTab = -1;
	private SimpleInternalFrame frame;
	private int lasttabcount = 0;
	
	public ManageTabPane() {
		LOG.debug("initializing ManageTabPane");
		setOpaque(true);
		setBackground(EmbeddedTabPane.DEFAULT_BG_COLOR);
		// The strategy answers true only while more than one tab exists.
		setCloseButtonStrategy((jyTabbedPane, tab) -> {
			return getTabCount() > 1;
		});
		// Some platforms set isPopupTrigger on press and others on release, so all three mouse
		// events are checked.
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				checkPopup(e);
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				checkPopup(e);
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				checkPopup(e);
			}

		});
		this.addChangeListener(e -> {
			CodePane cp = (CodePane) ManageTabPane.this.getSelectedComponent();
			if (cp != null) {
				cp.updateTitle();
			}
			int tc = ManageTabPane.this.getTabCount();
			// A selection switch that leaves the tab count unchanged sends CODE_CHANGE for the
			// newly selected text. A change caused by adding or removing a tab only records the
			// new count. With two tabs, clicking the other one sends the event, while opening a
			// third just sets lasttabcount to 3.
			if (lasttabcount == tc && cp != null) {
				Bus.getInstance().sendEvent(BusEvent.Type.CODE_CHANGE,
						"codeChange", cp.getTextComponent());
			} else {
				lasttabcount = tc;
			}
		});
		JMenuItem close = new JMenuItem("Close");
		close.addActionListener(e -> {
			// popupTab is the tab under the last mouse event that checkPopup saw.
			removeTabAt(popupTab);
		});
		JMenuItem closeOthers = new JMenuItem("Close Others");
		closeOthers.addActionListener(e -> {
			// Components are collected first and each index is looked up at removal time, because
			// indices shift. With four tabs and popupTab 1, removing tab 0 moves tabs 2 and 3 to 1
			// and 2.
			List<Component> compsToRemove = new ArrayList<>();
			for(int t = 0; t < getTabCount(); t++) {
				if(t != popupTab) {
					compsToRemove.add(getComponentAt(t));
				}
			}
			for(Component c : compsToRemove) {
				int idx = indexOfComponent(c);
				if(idx > -1) {
					removeTabAt(idx);
				}
			}
		});
		popupMenu.add(close);
		popupMenu.add(closeOthers);
		setTabPlacement(SwingConstants.BOTTOM);
		Bus.getInstance().addListener(this);
	}
	
	private void checkPopup(MouseEvent me) {
		// Recorded on every mouse event, and -1 when no tab is under the pointer. The menu opens
		// only over a tab while at least two tabs are open.
		popupTab = getUI().tabForCoordinate(ManageTabPane.this, me.getX(), 
				me.getY());
	    if (popupTab > -1 && getTabCount() > 1 && me.isPopupTrigger()) {
	        popupMenu.show(ManageTabPane.this, me.getX(), me.getY());
	    }
	}
	
	@Override
	public EnumSet<BusEvent.Type> listenForEvents() {
		return SUPPORTED_EVENTS;
	}

	@Override
	public boolean listenOnEDT() {
		return true;
	}

	@Override
	public void handleEvent(BusEvent event) {
		String uid = (String)event.getArg("uid");
		switch(event.getType()) {
			case RESOURCE_CLOSE:
				List<JComponent> toRemove = new ArrayList<>();
				for(int t = 0; t < getTabCount(); t++) {
					JComponent c = (JComponent)getComponentAt(t);
					String p = (String) c.getClientProperty(PATH_KEY);
					// The key is matched by prefix, so every file opened under that uid is closed.
					if(p != null && p.startsWith(uid)) {
						toRemove.add(c);
					}
				}
				for(JComponent c : toRemove) {
					int idx = indexOfComponent(c);
					if(idx > -1) {
						removeTabAt(idx);
					}
				}
				break;
				
			default:
				// Reached by ASSETS_SHOW, the only other subscribed type; the tree node's
				// "fileInfo" property supplies the path.
				TreeType fileType = (TreeType) event.getArg("treeType");
				FileInfo fileInfo = (FileInfo)fileType.getProperty("fileInfo");
				
				
				String path = uid + fileInfo.getPath();
				LOG.debug("tab path: " + path);
				ManagePane mp = null;
				 
				for(int t = 0; t < getTabCount(); t++) {
					ManagePane pane = (ManagePane)getComponentAt(t);
					if(path.equals(pane.getClientProperty(PATH_KEY))) {
						mp = pane;
						break;
					}
				}
				// A new pane loads its file from the event in its constructor. An existing pane
				// receives the event again, which reloads it.
				if(mp == null) {
					mp = new ManagePane(frame, themeButton, saveButton,
							refreshButton, searchTextField,
							searchToggleButton, event);
					mp.putClientProperty(PATH_KEY, path);
					addTab(fileType.getLabel(), null, mp);
				} else {
					mp.handleEvent(event);
				}
				setSelectedComponent(mp);
				break;
		}		
	}
	
	public void setThemeButton(JButton themeButton) {
		this.themeButton = themeButton;
	}
	public void setSaveButton(JButton saveButton) {
		this.saveButton = saveButton;
	}
	public void setRefreshButton(JButton refreshButton) {
		this.refreshButton = refreshButton;
	}
	public void setSearchTextField(JTextField searchTextField) {
		this.searchTextField = searchTextField;
	}
	public void setSearchToggleButton(JToggleButton searchToggleButton) {
		this.searchToggleButton = searchToggleButton;
	}
	
	public void toggleTheme() {
		// These forwarders do nothing, or return null, when no CodePane tab is selected.
		Component c = getSelectedComponent();
		if(c != null && c instanceof CodePane) {
			((CodePane) c).toggleTheme();
		}
	}
	
	public void refresh() {
		Component c = getSelectedComponent();
		if(c != null && c instanceof CodePane) {
			((CodePane) c).refresh();
		}
	}
	
	public void save() {
		Component c = getSelectedComponent();
		if(c != null && c instanceof CodePane) {
			((CodePane) c).save();
		}
	}
	
	public JTextComponent getTextComponent() {
		JTextComponent retval = null;
		Component c = getSelectedComponent();
		if(c != null && c instanceof CodePane) {
			retval = ((CodePane) c).getTextComponent();
		}
		return retval;
	}

	@Override
	public void setFrame(SimpleInternalFrame parent) {
		this.frame = parent;
		
	}
	
}
