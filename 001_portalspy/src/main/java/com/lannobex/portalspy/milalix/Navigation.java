/*
 * Tracks which docked panes of the main window are visible in each application mode, and drives
 * the Swing widgets (looked up by name from the main frame's current context) when a mode is shown
 * or a pane is minimized, maximized or restored. A single private instance holds the state.
 * modePanes maps each mode to its panes that are not minimized, and minimized holds the panes
 * collapsed into DockingTabs in the gutter. Minimizing saves a split pane's divider size and
 * location as client properties and zeroes the divider; restoring puts them back and removes the
 * tab. When the bus reports a resource closed or removed and no cluster or WEM resource remains
 * open, per-mode panes are restored and the view may fall back to WELCOME.
 */
package com.lannobex.portalspy.milalix;

import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.framework.Constants.Mode;
import com.lannobex.portalspy.framework.Constants.Pane;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.framework.StringUtils;
import com.lannobex.portalspy.resource.DirResource;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.PortalClusterResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.WEMResource;
import com.lannobex.portalspy.ui.DockingTab;
import com.lannobex.portalspy.ui.SimpleInternalFrame;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.milalix.model.Context;

public class Navigation implements BusListener {

	/**
	 * Client property keys under which a split pane's divider size and location are saved while a
	 * pane is minimized. A non-null size marks that a saved state exists, so a second minimize
	 * never overwrites it.
	 */
	private static final String SPLITTER_SIZE = "splitter_size";

	private static final String SPLITTER_LOCATION = "splitter_location";

	/**
	 * Divider location, in pixels, given to the START pane's split pane when START is minimized.
	 */
	private static final int START_SPLITTER_LOCATION = 37;

	private static final Log LOG = LogFactory.getLog(Navigation.class);

	private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(
			BusEvent.Type.RESOURCE_CLOSE, BusEvent.Type.RESOURCE_REMOVE,
			BusEvent.Type.RESOURCE_REMOVEALL);

	/**
	 * Its constructor registers it on the bus, so the listener is in place once this class is
	 * first used.
	 */
	private static final Navigation INSTANCE = new Navigation();

	private Mode currentMode = Mode.WELCOME;

	/**
	 * Copy-on-write sets let the loops in doShow and doMaximize iterate a snapshot while restore
	 * and minimize change the same sets.
	 */
	private Set<Pane> minimized = new CopyOnWriteArraySet<Pane>();

	/**
	 * Maps each mode to its panes that are not minimized. The ALL key holds panes whose mode is
	 * ALL, and only modes that own at least one pane get a key.
	 */
	private Map<Mode, Set<Pane>> modePanes = new ConcurrentHashMap<Mode, Set<Pane>>();

	private Navigation() {
		// Groups every Pane constant under the mode it reports, creating that mode's set on first
		// use.
		for (Pane pane : Pane.values()) {
			initModePane(pane.getMode(), pane);
		}
		Bus.getInstance().addListener(this);
	}

	private void initModePane(Mode mode, Pane pane) {
		if (modePanes.get(mode) != null) {
			modePanes.get(mode).add(pane);
		} else {
			Set<Pane> panes = new CopyOnWriteArraySet<Pane>();
			panes.add(pane);
			modePanes.put(mode, panes);
		}
	}

	public static void show(Mode mode) {
		INSTANCE.doShow(mode);
	}

	public static Mode getCurrentMode() {
		return INSTANCE.currentMode;
	}

	/**
	 * currentMode is assigned last, so the restore calls made during the switch still see the
	 * previous mode.
	 */
	private void doShow(Mode mode) {

		Context currentContext = Launcher.getMainFrame().getActualContext();

		JPanel cardPanel = (JPanel) currentContext
				.getWidget("cardPanelMain");

		// While the card panel is on screen, only panes of the target mode are restored; if it is
		// not showing, every minimized pane comes back.
		for (Pane pane : minimized) {
			if ((cardPanel.isShowing() && mode != pane.getMode())) {
				continue;
			}
			restore(pane);
		}

		JSplitPane logsplit = (JSplitPane) currentContext
				.getWidget("logsplit");

		CardLayout cardLayout = (CardLayout) cardPanel.getLayout();

		// The wizard is put back on its first card and tab with no resource type selected; showing
		// metrics sends a PING on the bus.
		switch (mode) {
		case WIZARD:
			JPanel regWizTypeCard = (JPanel) currentContext
					.getWidget("regWizTypeCard");
			CardLayout regWizTypeCardLayout = (CardLayout) regWizTypeCard
					.getLayout();
			regWizTypeCardLayout.show(regWizTypeCard,
					"RESOURCE_TYPE");
			JTabbedPane regTabs = (JTabbedPane) currentContext
					.getWidget("regWizTabs");
			regTabs.setSelectedIndex(0);
			JRadioButton regWizTypeWEM = (JRadioButton) currentContext
					.getWidget("regWizTypeWEM");
			JToggleButton.ToggleButtonModel model = (JToggleButton.ToggleButtonModel) regWizTypeWEM
					.getModel();
			ButtonGroup bg = model.getGroup();
			bg.clearSelection();
			break;
		case METRICS:
			Bus.getInstance().sendEvent(BusEvent.Type.PING);
			break;
		default:
			break;
		}

		// Cards in cardPanelMain are keyed by the mode's toString value, so each shown Mode needs
		// a card of that name.
		cardLayout.show(cardPanel, mode.toString());
		logsplit.resetToPreferredSizes();

		// set current mode
		INSTANCE.currentMode = mode;

	}

	public static void minimize(Pane pane) {
		INSTANCE.doMinimize(pane);
	}

	private void doMinimize(Pane pane) {

		Context currentContext = Launcher.getMainFrame().getActualContext();

		// Minimizing WELCOME only hides startsplit and collapses logsplit's divider, saving its
		// size and location once. It leaves the mode sets, the gutter and the minimized set
		// untouched.
		if (pane == Pane.WELCOME) {
			// welcome can be forced to be minimized
			JSplitPane startsplit = (JSplitPane) currentContext
					.getWidget("startsplit");
			startsplit.setVisible(false);
			JSplitPane logsplit = (JSplitPane) currentContext
					.getWidget("logsplit");
			if (logsplit.getClientProperty(SPLITTER_SIZE) == null) {
				logsplit.putClientProperty(SPLITTER_SIZE, logsplit
						.getDividerSize());
				logsplit.putClientProperty(SPLITTER_LOCATION, logsplit
						.getDividerLocation());
				logsplit.setDividerSize(0);
			}
			return;
		}

		Box gutter = (Box) currentContext
				.getWidget("gutter");

		SimpleInternalFrame iFrame = (SimpleInternalFrame) currentContext
				.getWidget(pane.toString());

		Container cont = iFrame.getParent();

		// Only a frame whose parent is a split pane has a divider to hide; the saved values stay
		// until doRestore clears them.
		if (cont instanceof JSplitPane) {
			JSplitPane splitter = (JSplitPane) iFrame.getParent();
			if (splitter.getClientProperty(SPLITTER_SIZE) == null) {
				splitter.putClientProperty(SPLITTER_SIZE, splitter
						.getDividerSize());
				splitter.putClientProperty(SPLITTER_LOCATION, splitter
						.getDividerLocation());

				splitter.setDividerSize(0);
				if (pane == Pane.START) {
					splitter.setDividerLocation(START_SPLITTER_LOCATION);
				}
			}
		}

		// The pane is dropped from the current mode's set and from the ALL set, whichever holds
		// it; doRestore adds it back to the set of its own mode.
		Set<Pane> modepanes = modePanes.get(currentMode);
		Set<Pane> allpanes = modePanes.get(Mode.ALL);

		modepanes.remove(pane);
		allpanes.remove(pane);

		minimized.add(pane);

		// Once the current mode has no visible pane, or while in WELCOME, the layout is
		// rebalanced. If START is minimized and MESSAGE is not, logsplit's divider and startsplit
		// are hidden. Otherwise startsplit is shown again, logsplit's divider size is put back
		// unless MESSAGE is minimized, and the view switches to WELCOME.
		if (modepanes.size() == 0 || currentMode == Mode.WELCOME) {
			// there are no more panes in this mode.. switch mode
			JSplitPane startsplit = (JSplitPane) currentContext
					.getWidget("startsplit");
			if (minimized.contains(Pane.START)
					&& !minimized.contains(Pane.MESSAGE)) {
				JSplitPane logsplit = (JSplitPane) currentContext
						.getWidget("logsplit");
				if ((logsplit.getClientProperty(SPLITTER_SIZE) == null)) {
					logsplit.putClientProperty(SPLITTER_SIZE, logsplit
							.getDividerSize());
					logsplit.putClientProperty(SPLITTER_LOCATION, logsplit
							.getDividerLocation());
					logsplit.setDividerSize(0);
				}

				if (startsplit.isVisible()) {
					startsplit.setVisible(false);
				}

			} else {
				if (!startsplit.isVisible()) {
					startsplit.setVisible(true);
					if (!minimized.contains(Pane.MESSAGE)) {
						// re-set the splitter size
						JSplitPane logsplit = (JSplitPane) currentContext
						.getWidget("logsplit");
						if ((logsplit.getClientProperty(SPLITTER_SIZE)
								!= null)) {
							logsplit.setDividerSize((Integer) logsplit.
									getClientProperty(SPLITTER_SIZE));
							logsplit.putClientProperty(SPLITTER_SIZE, null);
						}						
					}
				}
				show(Mode.WELCOME);
			}
		}

		// The frame is hidden and replaced in the gutter by a tab titled with the frame's title
		// minus its subtitle; the tab carries the pane so doRestore can find it.
		iFrame.setVisible(false);

		DockingTab dt = new DockingTab(StringUtils.stripSubtitle(iFrame.getTitle()));
		dt.setPane(pane);

		gutter.add(dt);
		gutter.revalidate();

	}

	public static void restore(Pane pane) {
		INSTANCE.doRestore(pane, true);
	}

	private void doRestore(Pane pane, boolean doShow) {

		// For a pane that is not minimized nothing happens, so restoring the same pane twice does
		// nothing the second time.
		if (minimized.remove(pane)) {

			// add back to the mode pane
			modePanes.get(pane.getMode()).add(pane);

			Context currentContext = Launcher.getMainFrame().getActualContext();

			SimpleInternalFrame iFrame = (SimpleInternalFrame) currentContext
					.getWidget(pane.toString());

			iFrame.setVisible(true);

			JSplitPane startsplit = (JSplitPane) currentContext
					.getWidget("startsplit");
			// Restoring MESSAGE in WELCOME while START stays minimized keeps startsplit hidden,
			// which is the layout doMinimize builds for that case.
			if (((pane == Pane.MESSAGE) && currentMode == Mode.WELCOME) && minimized.contains(Pane.START)) {
				startsplit.setVisible(false);
			} else {
				if (!startsplit.isVisible()) {
					startsplit.setVisible(true);
					JSplitPane logsplit = (JSplitPane) currentContext
					.getWidget("logsplit");
					if ((logsplit.getClientProperty(SPLITTER_SIZE) != null)) {
						logsplit.setDividerSize((Integer) logsplit.
								getClientProperty(SPLITTER_SIZE));
						logsplit.putClientProperty(SPLITTER_SIZE, null);
					}
					logsplit.resetToPreferredSizes();
				}
				
				Container cont = iFrame.getParent();
				if (cont instanceof JSplitPane) {
					JSplitPane splitter = (JSplitPane) cont;
					// The divider comes back only for an ALL pane or when another pane of the same
					// mode is visible. The check is against 1 because the restored pane was
					// already added to its set above: restoring one of two minimized panes of a
					// mode gives size 1, so that splitter stays collapsed.
					if ((splitter.getClientProperty(SPLITTER_SIZE) != null) &&
							((pane.getMode() == Mode.ALL) || (modePanes.get(
							pane.getMode()).size() > 1))) {
						splitter.setDividerSize((Integer) splitter.
								getClientProperty(SPLITTER_SIZE));
						splitter.putClientProperty(SPLITTER_SIZE, null);
						splitter.setDividerLocation((Integer) splitter.
								getClientProperty(SPLITTER_LOCATION));
						splitter.putClientProperty(SPLITTER_LOCATION, null);
					}
				}
			}

			Box gutter = (Box) currentContext
					.getWidget("gutter");

			// Each gutter child is cast to DockingTab, and only the first tab whose pane matches
			// is removed.
			Component[] comps = gutter.getComponents();
			for (Component c : comps) {
				if (((DockingTab) c).getPane() == pane) {
					gutter.remove(c);
					gutter.revalidate();
					break;
				}
			}

			// if the pane belongs to a mode that is not the current mode, we
			// need to switch mode to this
			if (doShow) {
				if (currentMode != pane.getMode()
						&& (pane.getMode() != Mode.ALL)) {
					LOG.debug("show invoked from within restore");
					show(pane.getMode());
				} else if (modePanes.get(currentMode).size() == 0) {
					LOG.debug("show invoked from within restore (2)");
					show(Mode.WELCOME);
				}
			}

		}

	}

	public static void maximize(Pane pane) {
		INSTANCE.doMaximize(pane);
	}

	private void doMaximize(Pane pane) {

		// Every other pane is minimized, first among the ALL panes and then in the current mode.
		// Each loop walks a copy-on-write snapshot, so removals made by minimize do not disturb
		// it.
		Set<Pane> panes = modePanes.get(Mode.ALL);
		for (Pane modepane : panes) {
			if (modepane != pane) {
				minimize(modepane);
			}
		}

		panes = modePanes.get(currentMode);
		for (Pane modepane : panes) {
			if (modepane != pane) {
				minimize(modepane);
			}
		}

	}

	// Event handling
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
		try {
			// Acts only when no PortalClusterResource or WEMResource is open.
			if (ResourceManager.getInstance().listOpenResources(
					PortalClusterResource.class, WEMResource.class).size() == 0) {
				// Iterates a copy because doRestore removes each pane from minimized; ALL panes
				// stay minimized.
				for (com.lannobex.portalspy.framework.Constants.Pane pane : new HashSet<Pane>(
						minimized)) {
					if (pane.getMode() == Mode.ALL) {
						// do-nothing
					} else {
						doRestore(pane, false);
					}
				}

				boolean openCars = ResourceManager.getInstance().listOpenResources(
						PortalCARResource.class,DirResource.class).size() > 0;
				// Falls back to WELCOME unless the mode is WIZARD, RESOURCE, PREFS or WELCOME, or
				// is MANAGE while a PortalCARResource or DirResource is still open.
				if (currentMode != Mode.WIZARD &&
					currentMode != Mode.RESOURCE &&
					currentMode != Mode.PREFS &&
					currentMode != Mode.WELCOME && !
					(openCars && (currentMode == Mode.MANAGE))) {
					this.doShow(Mode.WELCOME);
				}
			} 
		} catch (ResourceException e) {
			// A failure from either listing is logged and the rest of the handling is skipped.
			LOG.error(e);
		}

	}

}
