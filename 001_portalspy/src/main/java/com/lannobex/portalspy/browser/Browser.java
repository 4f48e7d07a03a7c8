/*
 * Runs JavaFX WebView pages inside a Swing tabbed browser panel, with a navigation toolbar,
 * progress bar, status line and optional record/replay of visited pages. Each tab is a JScrollPane
 * wrapping a BrowserFXPanel whose scene root is a WebView, and the scroll pane keeps that tab's
 * WebEngine as client property "engine" so engine listeners can find their tab. Engine work runs
 * on the FX thread through Platform.runLater, and widget updates return to the Swing thread
 * through SwingUtilities.invokeLater. In record mode the load worker's start and end states add
 * each location to recordedState and link history steps to connection indices whose POST bodies
 * sit in static tables shared by every instance. getPortalRecordedResource turns that record into
 * a PortalRecordedResource, which replay() opens.
 */
package com.lannobex.portalspy.browser;

import com.sun.webkit.WebPage;
import com.sun.webkit.dom.HTMLDocumentImpl;
import com.lannobex.portalspy.browser.http.HttpURLConnection;
import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.resource.PortalRecordedResource;
import com.lannobex.portalspy.milalix.TextEvents;
import com.lannobex.portalspy.tree.TreeTypes;
import com.lannobex.portalspy.ui.ActiveLogo;
import com.lannobex.portalspy.ui.EmbeddedTabPane;
import com.lannobex.portalspy.ui.TiledPanel;

import de.javasoft.swing.JYTabbedPane;
import de.javasoft.swing.JYTextField;
import de.javasoft.swing.plaf.jytabbedpane.Tab;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.CookieHandler;
import java.net.PasswordAuthentication;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.util.Callback;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.log4j.PropertyConfigurator;
import org.milalix.widget.MemoryStatus;

@SuppressWarnings("all")
public class Browser extends TiledPanel implements TabForker {
	
	/**
	 * Standalone entry point: sets networking properties, installs the cookie manager and log4j
	 * configuration, then builds the window on the Swing thread.
	 */
	public static void main(String[] args) {
		System.out.println(System.getProperties());
		
		System.setProperty("java.io.tmpdir", "/tmp");
		// URL looks up protocol handlers as <package>.<protocol>.Handler under this package, so
		// http URLs resolve to a handler in the http subpackage, which holds the HttpURLConnection
		// used below.
		System.setProperty("java.protocol.handler.pkgs", "com.lannobex.portalspy.browser");
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "8008");
		// An empty list means no host bypasses the localhost:8008 proxy.
		System.setProperty("http.nonProxyHosts", "");
		
		// Installed before any page loads, so every connection opened through the default handler
		// shares this cookie store.
		CookieHandler.setDefault(new CookieManager());
		System.out.println("Cookie handler: "+CookieHandler.getDefault());
		System.out.println("default allow user interaction: "+HttpURLConnection.getDefaultAllowUserInteraction());
		
		System.out.println(WebPage.class.getName());
		
		PropertyConfigurator.configure(Browser.class.getClassLoader().getResource("com/lannobex/portalspy/config/log/log4j.properties"));

		SwingUtilities.invokeLater(() -> {
			
			
			// Placed in UIManager ahead of setLookAndFeel, so the entries are already present when
			// the look and feel is installed.
			String[] li = { 
						"Licensee=Example Licensee",
						"LicenseRegistrationNumber=REGISTRATION-NUMBER-PLACEHOLDER",
						"Product=Synthetica",
						"LicenseType=Small Business License",
						"ExpireDate=--.--.----",
						"MaxVersion=2.17.999",
					};

				UIManager.put("Synthetica.license.info", li);
				UIManager.put("Synthetica.license.key", "LICENSE-KEY-PLACEHOLDER");	
				
				// license key and license info for the SyntheticaAddons package
				String[] li2= { 
					 "Licensee=Example Licensee",
					 "LicenseRegistrationNumber=REGISTRATION-NUMBER-PLACEHOLDER",
					 "Product=SyntheticaAddons",
					 "LicenseType=Small Business License",
					 "ExpireDate=--.--.----",
					 "MaxVersion=1.8.999",
				};

				UIManager.put("SyntheticaAddons.license.info", li2);
				UIManager.put("SyntheticaAddons.license.key", "ADDONS-LICENSE-KEY-PLACEHOLDER");	
			
			
			try {
				UIManager.setLookAndFeel("de.javasoft.plaf.synthetica.SyntheticaAluOxideLookAndFeel");
			} catch (Exception e) {
				// If the look and feel cannot be set, the error is logged and the current look and
				// feel stays in place.
				LOG.error(e);
			}
			// The constructor only queues its UI build. main already runs on the Swing thread, so
			// that queued task runs after this block ends, once b is inside the frame, which the
			// parent walk in initSwing needs.
			Browser b = new Browser(true);
			
			GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			// With two or more screens the window opens on the second one (index 1); with a single
			// screen it opens on that one.
			GraphicsDevice screen = screens.length == 1 ? screens[0] : screens[1];
			
			JFrame f = new JFrame(screen.getDefaultConfiguration());
			f.setPreferredSize(new Dimension(1024, 600));
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			f.getContentPane().add(b, BorderLayout.CENTER);
			f.pack();
			f.setLocation(200, 300);
			f.setVisible(true);
		});
		
	}
	
	/**
	 * Numeric error codes for failed loads; lookupErrorCode maps an int back to a constant.
	 */
	public static enum ErrorCode {
		NO_ERROR(0),
		UNKNOWN_HOST(1),
		MALFORMED_URL(2),
		SSL_HANDSHAKE(3),
		CONNECTION_REFUSED(4),
		CONNECTION_RESET(5),
		NO_ROUTE_TO_HOST(6),
		CONNECTION_TIMED_OUT(7),
		PERMISSION_DENIED(8),
		INVALID_RESPONSE(9),
		TOO_MANY_REDIRECTS(10),
		FILE_NOT_FOUND(11),
		UNKNOWN_ERROR(99);
		
		public final int code;
		private ErrorCode(int code) {
			this.code = code;
		}
	};
	
	/**
	 * Load-event codes grouped by range: page events 0–6, content 10–14, resource events 20–23 and
	 * progress 30. lookupLoadState maps an int back to a constant.
	 */
	public static enum LoadState {
		PAGE_STARTED(0),
		PAGE_FINISHED(1),
		PAGE_REDIRECTED(2),
		LOAD_FAILED(5),
		LOAD_STOPPED(6),
		CONTENT_RECEIVED(10),
		TITLE_RECEIVED(11),
		ICON_RECEIVED(12),
		CONTENTTYPE_RECEIVED(13),
		DOCUMENT_AVAILABLE(14),
		RESOURCE_STARTED(20),
		RESOURCE_REDIRECTED(21),
		RESOURCE_FINISHED(22),
		RESOURCE_FAILED(23),
		PROGRESS_CHANGED(30);
		
		public final int code;
		private LoadState(int code) {
			this.code = code;
		}
	}
	
	/**
	 * Raw POST bodies keyed by connection index, filled through putPostData. The table is static,
	 * so every Browser shares it, and Hashtable synchronizes each call.
	 */
	private final static Map<Integer, String> POST_DATA = new Hashtable();
	
	/**
	 * Indices of connections that started while a tab was in RECORD mode; isRecording checks this
	 * list.
	 */
	private final static List<Integer> RECORDED_CONNECTIONS = new Vector<>();
	
	/**
	 * Per-connection replacement pairs that getPostData substitutes for same-named fields in a
	 * stored POST body.
	 */
	private final static Map<Integer, List<NameValuePair>> HIDDEN_FIELDS = new Hashtable();
	
	private final static Log LOG = LogFactory.getLog(Browser.class);
	
	private final static Color DEFAULT_BG = new Color(75, 75, 75);
	
	private static final String CSS_PREFIX = "data:text/css;charset=utf-8;base64,";
	/**
	 * User style sheet that hides the page's own scroll bars, because adjustScrolling sizes the
	 * view to the whole document and the outer JScrollPane does the scrolling.
	 */
	private static final String CSS = "data:text/css;charset=utf-8;base64,"+"body {\n" + 
			"    overflow-x: hidden;\n" + 
			"    overflow-y: hidden;\n" + 
			"}\n" + 
			"::-webkit-scrollbar {\n" + 
			"    overflow-y: hidden;\n" + 
			"    display: none !important;\n" + 
			"}\n";
	/**
	 * Holds the recorded location list, a step counter, and a map from step index to the
	 * connection index of a POST request.
	 */
	private final RecordedHistoryState recordedState = new RecordedHistoryState();
	
	private Mode mode = Mode.BROWSE;
	
	/**
	 * Set through setRecordedBasicAuth, then handed out and cleared by the next
	 * getPortalRecordedResource call.
	 */
	private PasswordAuthentication recordedBasicAuth;

	public PortalRecordedResource getPortalRecordedResource() {
		PortalRecordedResource prr = null;
		List<String> history = recordedState.getHistory();
		if (history.size() > 0) {
			prr = new PortalRecordedResource();
			for (int i = 0; i < history.size(); i++) {
				prr.getHistory().add(history.get(i));
				if (i == history.size() - 1) {
					String portalurl = history.get(i);
					int idx = portalurl.indexOf("/portal");
					if (idx > -1 && idx < portalurl.length() - 7) {
						portalurl = portalurl.substring(0, idx + 7);
					}
					prr.setPortalURL(portalurl);
				}
			}
			
			// Reads the raw body from POST_DATA, not the hidden-field version from getPostData. If
			// a name appears twice, the last value wins because each HashMap put replaces the
			// previous one.
			for (Map.Entry<Integer, Integer> entry : recordedState.getPostDataIndices().entrySet()) {
				String postdata = POST_DATA.get(entry.getValue());
				List<NameValuePair> nvpairs = URLEncodedUtils.parse(postdata, Charset.forName("UTF-8"));
				Map<String, String> propMap = new HashMap<String, String>();
				for (NameValuePair pair : nvpairs) {
					propMap.put(pair.getName(), pair.getValue());
				}
				prr.getPostData().put(entry.getKey(), propMap);
			}
			
			
			// The credentials go into a single resource only; a second call finds the field null
			// and leaves username and password unset.
			if (recordedBasicAuth != null) {
				prr.setUsername(recordedBasicAuth.getUserName());
				prr.setPassword(new String(recordedBasicAuth.getPassword()));
				recordedBasicAuth = null;
			}
		}
		return prr;
	}
	
	/**
	 * Connection index read when the last load started, used when that load ends to look up its
	 * POST body. The field is shared by all tabs.
	 */
	private int connectionIndex = -1;
	
	/**
	 * Panel of the selected tab. Most engine actions reach their WebView through this panel's
	 * scene root, so changing it redirects them.
	 */
	private BrowserFXPanel currentBrowserPanel;
	
	private JFrame frame;
	private JYTabbedPane tabPane;
	private JPopupMenu tabMenu;
	/**
	 * Tab index under the last mouse event on the tab strip, or -1 when none; both popup menu
	 * items act on it.
	 */
	private int tabPopup = -1;
	
	private JLabel status;
	private JTextField location;
	
	private JButton back;
	private JButton forward;
	private JButton stop;
	private JButton refresh;
	private JButton clickedOn;
	private JButton replay;
	private JToggleButton record;
	
	private JProgressBar bar;
	private ActiveLogo logo;
	
	private String initialURL;
	private boolean showRecordReplay = false;

	/**
	 * Must run on the FX thread. Wires the engine's title, status, location, progress and
	 * load-state events to the Swing widgets, and each handler moves its widget updates onto the
	 * Swing thread.
	 */
	private void initWebView(final WebView view) {
		
		if (!Platform.isFxApplicationThread()) {
			throw new RuntimeException("FX App Thread Violation!");
		}
		
		
		view.setFontSmoothingType(FontSmoothingType.GRAY);
		final WebEngine engine = view.getEngine();
		
		
		// hide the WebView's own scroll bars; scrolling is done by the surrounding JScrollPane
		view.getChildrenUnmodifiable().addListener( (ListChangeListener<Node>) change -> {
			
			// Runs again on every change to the view's children, so scroll bars added at any time
			// are hidden too.
			final Set<Node> scrollBars = view.lookupAll(".scroll-bar");
            for (Node scrollBar : scrollBars) {
            	if (scrollBar.isVisible()) {
            		scrollBar.setVisible( false) ;
            	}
            }
				
			});
		
		// Finds the tab by comparing its stored engine, so a background tab gets its own title.
		// Titles over 25 characters become the first 24 plus "...", so a 30-character title
		// becomes 27 characters. A null title shows "Connecting...". The frame title changes only
		// for the selected tab.
		engine.titleProperty().addListener((observable, oldValue, newValue) -> {
			SwingUtilities.invokeLater(() -> {
				if (tabPane != null) {
					String title = newValue != null ? newValue : "Connecting...";
					String shortTitle = title.length() > 25 ? title.substring(0, 24) + "..." : title;
					for (int i = 0; i < tabPane.getTabCount(); i++) {
						JScrollPane sp = (JScrollPane) tabPane.getComponentAt(i);
						if (engine.equals(sp.getClientProperty("engine"))) {
							tabPane.setTitleAt(i, shortTitle);
							if (i == tabPane.getSelectedIndex()) {
								frame.setTitle(title);
							}
						}
					}
				}
			});
		});
        engine.setOnStatusChanged(event -> {
          SwingUtilities.invokeLater(() -> {
            String statusMsg = (String) event.getData();
            status.setText(statusMsg);
          });
        });
        engine.locationProperty().addListener((ov, oldValue, newValue) -> {   
          if (newValue != null) {
            SwingUtilities.invokeLater(() -> {
              location.setText(newValue);
              if (tabPane != null) {
            	  int selectedIdx = tabPane.indexOfComponent(tabPane.getSelectedComponent());
            	  // The favicon is set on whichever tab is selected at that moment.
            	  tabPane.setIconAt(selectedIdx, FavIconHandler.getInstance().fetchFavIcon(newValue));
              }
            });
          }
        });
        
        engine.getLoadWorker().workDoneProperty().addListener((observableValue, oldValue, newValue) -> {
			SwingUtilities.invokeLater(() -> {
				bar.setValue(newValue.intValue());
			});
		});
        
        // On RUNNING the handler reads the index of the latest connection opened through
        // HttpURLConnection. In RECORD mode it also appends the location, advances the step
        // counter and marks the connection as recorded. On any end state it links the current step
        // to that connection if the connection carried a POST body.
        engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
          switch (newState) {
            case RUNNING:
            	connectionIndex = HttpURLConnection.getCurrentConnectionIndex();
            	if (mode == Mode.RECORD) {
            		recordedState.getHistory().add(engine.getLocation());
            		recordedState.incrementIndex();
            		RECORDED_CONNECTIONS.add(connectionIndex);
            	}
              setLoading(true);
              break;
            case SUCCEEDED:
            case CANCELLED:
            case FAILED:
            	
            	if (mode == Mode.RECORD && POST_DATA.containsKey(connectionIndex)) {
            		recordedState.getPostDataIndices().put(recordedState.getIndex(), connectionIndex);
            	}
              setLoading(false);
              
              revalidateHistoryControls();
              break;
          }
        });
        
        
        engine.documentProperty().addListener((prop, oldDoc, newDoc) -> {
        	System.out.printf("Doc changed: %s %s %s%n", prop, oldDoc, newDoc);
        });
        
        engine.getLoadWorker().exceptionProperty().addListener((observable, oldValue, newValue) -> {
        	System.out.printf("Exception property changed from %s to %s%n", oldValue, newValue);
        });
        
        engine.setOnAlert(event -> {
        	System.out.println("onAlert: " + event);
        });
        
        
        engine.setConfirmHandler( message -> {
        	System.out.println("confirmHandler returning null");
        	return null;
        });
        

        // Returning this tab's own engine makes pages that ask for a new window load into the
        // current tab instead.
        engine.setCreatePopupHandler( new Callback<PopupFeatures, WebEngine>() {
			@Override
			public WebEngine call(PopupFeatures popupFeatures) {
				WebView view = (WebView)currentBrowserPanel.getScene().getRoot();
				return view.getEngine();
			}
        } );
        
        engine.setPromptHandler(promptData -> {
        	System.out.println("prompt handler returning null");
        	return null;
        });
        
        engine.setUserStyleSheetLocation(CSS);
        view.setContextMenuEnabled(false);
	}
	
	/**
	 * Implicit exit is turned off so the FX runtime stays alive when no FX window is open, since
	 * every WebView lives inside Swing. The scene has to be set before loadURL, because load()
	 * reaches the engine through the panel's scene.
	 */
	private void initJFX() {
		Platform.runLater(() -> {
			if (Platform.isImplicitExit()) {
				Platform.setImplicitExit(false);
			}
			final WebView view = new WebView();
			initWebView(view);
			currentBrowserPanel.setScene(new Scene(view));
			if (initialURL != null) {
				loadURL(initialURL);
			}
			SwingUtilities.invokeLater(() -> {
				// The parent chain runs panel, then viewport, then scroll pane. The engine is
				// stored there so the title listener can match this first tab.
				JScrollPane sp = (JScrollPane)currentBrowserPanel.getParent().getParent();
				sp.putClientProperty("engine", view.getEngine());
			});
		});
	}
	
	public Browser() {
		this(null, false);
	}
	
	public Browser(boolean showRecordReplay) {
		this(null, showRecordReplay);
	}
	
	public Browser(String initialURL, boolean showRecordReplay) {
		this.initialURL = initialURL;
		this.showRecordReplay = showRecordReplay;
		initSwing();
	}
	
	/**
	 * Swaps the stop and refresh buttons and animates the logo. When a load ends it also clears
	 * the bar and resizes the view to the new document.
	 */
	private void setLoading(boolean isLoading) {
		SwingUtilities.invokeLater(() -> {
			if (isLoading) {
				logo.activate();
				stop.setVisible(true);
				refresh.setVisible(false);
			} else {
				logo.deactivate();
				bar.setValue(0);
				
				stop.setVisible(false);
				refresh.setVisible(true);
				adjustScrolling();
			}
		});
	}
	
	/**
	 * Reads the document's pixel size on the FX thread and gives that size to both the WebView and
	 * the Swing panel, so the outer JScrollPane scrolls the whole page. It then returns the scroll
	 * position to the top-left corner. Nothing happens when there is no document.
	 */
	private void adjustScrolling() {
		Platform.runLater(() -> {
			WebView view = (WebView)currentBrowserPanel.getScene().getRoot();
			HTMLDocumentImpl doc = (HTMLDocumentImpl)view.getEngine().getDocument();
			if (doc != null) {
				int docwidth = doc.getWidth();
				int docheight = doc.getHeight();
				view.setPrefSize(docwidth, docheight);
				SwingUtilities.invokeLater(() -> {
					currentBrowserPanel.setPreferredSize(new Dimension(docwidth, docheight));
					currentBrowserPanel.revalidate();
					Container viewport  = currentBrowserPanel.getParent();
					if (viewport != null) {
						JScrollPane sp = (JScrollPane)viewport.getParent();
						if (sp != null) {
							sp.getVerticalScrollBar().setValue(0);
							sp.getHorizontalScrollBar().setValue(0);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Returns null when no body is stored and the raw body when the connection has no hidden
	 * fields. Otherwise each field takes the first hidden pair with the same name, and order is
	 * kept: "a=1&tok=x" with hidden tok=y gives "a=1&tok=y".
	 */
	public static String getPostData(int connectionIndex) {
		String retval = POST_DATA.get(connectionIndex);
		List<NameValuePair> hiddenFields = HIDDEN_FIELDS.get(connectionIndex);
		if (hiddenFields != null && retval != null) {
			System.out.println("Found hidden fields for post: "+hiddenFields);
			List<NameValuePair> postData = URLEncodedUtils.parse(retval, Charset.forName("UTF-8"));
			List<NameValuePair> scrubbedPostData = new ArrayList<>();
			for (NameValuePair nameval : postData) {
				NameValuePair replacement = null;
				for (NameValuePair hidden : hiddenFields) {
					if (nameval.getName().equals(hidden.getName())) {
						replacement = hidden;
						break;
					}
				}
				scrubbedPostData.add(replacement == null ? nameval : replacement);
			}
			retval = URLEncodedUtils.format(scrubbedPostData, Charset.forName("UTF-8"));
		}
		return retval;
	}
	
	/**
	 * A later call with the same index replaces the earlier body.
	 */
	public static void putPostData(int connectionIndex, String data) {
		POST_DATA.put(connectionIndex, data);
	}
	
	public void setRecording(boolean recording) {
		mode = recording ? Mode.RECORD : Mode.BROWSE;
	}
	
	public static boolean isRecording(int connectionIndex) {
		return RECORDED_CONNECTIONS.contains(connectionIndex);
	}
	
	/**
	 * Always reports false.
	 */
	public static boolean isSupported() {
		return false;
	}

	
	/**
	 * Runs on a new thread so the Swing thread is not blocked. With record/replay shown, the
	 * recording replays in a BrowserHeadless; otherwise it opens in the current tab's engine.
	 */
	private void replay() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					PortalRecordedResource prr = getPortalRecordedResource();
					if (showRecordReplay) {
						new BrowserHeadless(prr, null);
					} else {
						WebView view = (WebView)currentBrowserPanel.getScene().getRoot();
						prr.open(true, view.getEngine());
					}
				} catch (Exception e) {
					LOG.error(e);
				}
			}
		});
		t.start();
	}
	
	/**
	 * Called on click, press and release because Swing sets the popup-trigger flag on press on
	 * some platforms and on release on others. The menu opens only when there is more than one
	 * tab.
	 */
	private void checkTabMenu(MouseEvent me) {
		tabPopup = tabPane.getUI().tabForCoordinate(tabPane, me.getX(), me.getY());
		if (tabPopup > -1 && tabPane.getTabCount() > 1 && me.isPopupTrigger()) {
			tabMenu.show(this, me.getX(), me.getY());
		}
	}
	
	/**
	 * The build is queued on the Swing thread, and by the time it runs this panel must already sit
	 * inside a JFrame, because the loop climbs parents until it finds one.
	 */
	public void initSwing() {		
		SwingUtilities.invokeLater(() -> {

			setBackground(DEFAULT_BG);
			
			Container c = getParent();
			while (! (c instanceof JFrame)) {
				c = c.getParent();
			}
			frame = (JFrame)c;
			
			Launcher.setIconImages((Window) c);
			
			
			tabPane = new JYTabbedPane();
			tabPane.setOpaque(true);
			tabPane.setBackground(EmbeddedTabPane.DEFAULT_BG_COLOR);
			tabPane.getActionMap().put("addTab", new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					forkTab(false);
				}
			});
			tabPane.getActionMap().put("closeTab", new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					// The close button sits inside a Tab component, so the tab index is found by
					// walking up from the button.
					Tab tab = (Tab)(Object)SwingUtilities.getAncestorOfClass(Tab.class, (Component)evt.getSource());
					int idx = tab.getTabIndex();
					tabPane.removeTabAt(idx);
				}
			});
			tabPane.setShowPlusButton(true);
			// Close buttons appear only while more than one tab exists, so the last tab can't be
			// closed with its button.
			tabPane.setCloseButtonStrategy((jyTabbedPane, tab) -> tabPane.getTabCount() > 1);
			
			tabPane.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					checkTabMenu(e);
				}

				@Override
				public void mousePressed(MouseEvent e) {
					checkTabMenu(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					checkTabMenu(e);
				}
				
			});
			
			
	        // Selecting a tab makes its panel current, so refresh, stop, history and loads all go
	        // to that tab, and the history controls are then rebuilt for it.
	        tabPane.addChangeListener(e -> {
	          JScrollPane scrollPane1 = (JScrollPane) tabPane.getSelectedComponent();
	          currentBrowserPanel = (BrowserFXPanel) scrollPane1.getViewport().getView();
	          revalidateHistoryControls();	          
	        });
	        
	        JMenuItem close = new JMenuItem("Close");
	        close.addActionListener(e -> {
	        	tabPane.removeTabAt(tabPopup);
	        });
	        JMenuItem closeOthers = new JMenuItem("Close Others");
	        closeOthers.addActionListener(e -> {
	        	// Components are collected first and then removed by lookup, because indices shift
	        	// after each removal. With four tabs and tab 2 kept, deleting index 0 moves the
	        	// rest down one.
	        	List<Component> compsToRemove = new ArrayList<Component>();
	        	for (int t = 0; t < tabPane.getTabCount(); t++) {
	        		if (t != tabPopup) {
	        			compsToRemove.add(tabPane.getComponentAt(t));
	        		}
	        	}
	        	for (Component comp : compsToRemove) {
	        		int idx = tabPane.indexOfComponent(comp);
	        		if (idx > -1) {
	        			System.out.println("removing tab at "+idx);
	        			tabPane.removeTabAt(idx);
	        		}
	        	}
	        });
	        tabMenu = new JPopupMenu();
	        tabMenu.add(close);
	        tabMenu.add(closeOthers);
	        tabPane.setTabPlacement(JTabbedPane.BOTTOM);
	        
	        location = new JYTextField();
	        location.setPreferredSize(new Dimension(0, 20));
	        location.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
	        location.setBorder(new EmptyBorder(0,8,0,0));
	        location.addActionListener(e -> loadURL(location.getText()));
	        
	        bar = new JProgressBar();
	        bar.setStringPainted(false);
	        bar.setOpaque(false);
	        bar.setForeground(Constants.INTERNATIONAL_ORANGE);
	        
	        back = new JButton(TreeTypes.getInstance().getSmallIcon("previousorange"));
	        forward = new JButton(TreeTypes.getInstance().getSmallIcon("nextorange"));
	        stop = new JButton(TreeTypes.getInstance().getSmallIcon("stop"));
	        refresh = new JButton(TreeTypes.getInstance().getSmallIcon("refreshorange"));
	        replay = new JButton("replay");
	        record = new JToggleButton("record");
	        
	        // Replay stays disabled until a recording is stopped.
	        replay.setEnabled(false);
	        replay.addActionListener(e -> replay());
	        replay.setVisible(showRecordReplay);
	        
	        record.setSelected(false);
	        record.addActionListener(e -> {
	        	// Each press resets the step counter. Starting a recording also clears the
	        	// previous one, and stopping it enables replay.
	        	recordedState.resetIndex();
				if (record.isSelected()) {
					replay.setEnabled(false);
					recordedState.clear();
					mode = Mode.RECORD;
				} else {
					replay.setEnabled(true);
					mode = Mode.BROWSE;
				}
	        });
	        record.setVisible(showRecordReplay);
	        bar.setUI(new BrowserProgbarUI());
	        
	        status = new JLabel();
	        status.setPreferredSize(new Dimension(500, 16));
	        status.setForeground(Color.white);
	        
	        logo = new ActiveLogo();
	        logo.setStaticLogoPath("com/lannobex/portalspy/images/lightbox/textlogo.gif");
	        logo.setActiveLogoPath("com/lannobex/portalspy/images/lightbox/textlogo_ani.gif");
	        logo.setBorder(new EmptyBorder(0, 10, 0, 10));
	        
	        JToolBar bb = new JToolBar();
	        bb.setFloatable(false);
	        bb.add(new JLabel(" "));
	        bb.add(back);
	        bb.add(forward);
	        bb.add(refresh);
	        bb.add(stop);
	        bb.add(record);
	        bb.add(replay);
	        
	        back.setVisible(false);
	        
	        // holding back/forward shows the history as a popup menu
	        JPopupMenu popit = new JPopupMenu();
	        // A single-shot 500 ms timer: pressing back or forward starts it, and releasing stops
	        // it. A short click therefore only navigates, while a longer hold opens a menu of the
	        // whole history with the current entry in bold.
	        javax.swing.Timer t = new javax.swing.Timer(500, e -> {
	        	if (!popit.isShowing() && clickedOn != null) {
	        		popit.removeAll();
	        		int idx = 0;
	                WebView view = (WebView)currentBrowserPanel.getScene().getRoot();
	                WebEngine engine = view.getEngine();
	                WebHistory hist = engine.getHistory();

	        		for (WebHistory.Entry entry : hist.getEntries()) {
	        			boolean highlighted = idx == hist.getCurrentIndex();
	        			String title = entry.getTitle();
	        			JMenuItem mi = new JMenuItem(highlighted ? "<html><b>&bull; "+title+"</b>" : title);
	        			mi.putClientProperty("histIdx", idx++);
	        			mi.addActionListener(event -> {
	        				JMenuItem selMI = (JMenuItem)event.getSource();
	        				int currentIdx = hist.getCurrentIndex();
	        				int selectedIdx = (Integer)selMI.getClientProperty("histIdx");
	        				// Jumps by the offset from the current entry at the moment of
	        				// selection; with current 3 and chosen 1 this runs history.go(-2).
	        				Platform.runLater(() -> engine.executeScript("history.go("+(selectedIdx-currentIdx)+")"));
	        			});
	        			
	        			popit.add(mi);
	        		}
	        		popit.show(clickedOn, -3, clickedOn.getHeight()-3);
	        	}
	        });
	        t.setRepeats(false);
	        MouseListener ml = new MouseAdapter() {

				@Override
				public void mousePressed(MouseEvent e) {
					clickedOn = (JButton) e.getComponent();
	                System.out.println("starting timer");
					if (!t.isRunning()) {
						t.start();
					}
				}

				@Override
				public void mouseClicked(MouseEvent e) {
	            Platform.runLater(() -> {
	              WebView view = (WebView)currentBrowserPanel.getScene().getRoot();
	              final WebEngine engine = view.getEngine();
	              engine.executeScript(clickedOn == back ? "history.back()" : "history.forward()");
	            });
				}

				@Override
				public void mouseReleased(MouseEvent e) {
	                System.out.println("stopping timer");
					t.stop();
				}
	        	
	        };
	        back.addMouseListener(ml);
	        forward.addMouseListener(ml);
	        forward.setVisible(false);
	        refresh.setVisible(false);
	        refresh.addActionListener(e -> {
	          Platform.runLater(() -> {
	            WebView view = (WebView)currentBrowserPanel.getScene().getRoot();
	            final WebEngine engine = view.getEngine();
	            engine.reload();
	          });
	        });
	        stop.setVisible(false);
	        stop.addActionListener(e -> {
	          Platform.runLater(() -> {
	            WebView view = (WebView)currentBrowserPanel.getScene().getRoot();
	            final WebEngine engine = view.getEngine();
	            engine.getLoadWorker().cancel();
	          });
	        });
	        
	        Box topBox = Box.createVerticalBox();
	        bb.add(location);
	        bb.add(logo);
	        topBox.add(bb);
	        topBox.add(bar);
	        
	        // The first tab's panel; initJFX at the end gives it its WebView scene.
	        currentBrowserPanel = new BrowserFXPanel(this);
	        
	        add(topBox, BorderLayout.NORTH);
	        JScrollPane scrollPane = new JScrollPane(currentBrowserPanel);
	        scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
	        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
	        addKeyBindings(location, tabPane);
	        tabPane.addTab("New Tab", null, scrollPane);
	        add(tabPane, BorderLayout.CENTER);
	        
	        MemoryStatus memstat = new MemoryStatus();
	        memstat.setPreferredSize(new Dimension(125, 16));
	        memstat.setMaximumSize(new Dimension(125, 16));
	        memstat.setToolTipText("Memory Usage");
	        TiledPanel bottomBox = new TiledPanel(new BorderLayout(0,0));
	        bottomBox.add(status, BorderLayout.WEST);
	        bottomBox.add(memstat, BorderLayout.EAST);
	        add(bottomBox, BorderLayout.SOUTH);
	        initJFX();
		});
	}
	
	/**
	 * In each component's focused input map, binds the keystroke parsed from "C+T", and on macOS
	 * also "M+T", to opening a new tab.
	 */
	private void addKeyBindings(JComponent...comps) {
		for (JComponent c : comps) {
			InputMap im = c.getInputMap();
			ActionMap am = c.getActionMap();
			im.put(TextEvents.parseKeyStroke("C+T"), "sutro.tab.fork");
			am.put("sutro.tab.fork", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					forkTab(false);
				}
			});
			if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
				im.put(TextEvents.parseKeyStroke("M+T"), "sutro.tab.fork");
			}
		}
	}
	
	/**
	 * Blocks until the load ends, but only when called from neither the FX thread nor the Swing
	 * thread; on those threads it returns right away.
	 */
	public void loadURLAndWait(String url) {
		load(url, true);
	}
	
	public void loadURL(String url) {
		load(url, false);
	}
	
	private void load(String url, boolean wait) {
		final String checkedURL = url.startsWith("http") ? url : "http://" + url;
		final CountDownLatch loaded = new CountDownLatch(1);
		Platform.runLater(() -> {
			WebView view = (WebView)currentBrowserPanel.getScene().getRoot();
			final WebEngine engine = view.getEngine();
			// counts down when this tab's new load ends (a load that it replaces ends before the new one runs)
			engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
				// The listener counts down only after it has seen RUNNING, so the end state of a
				// load that was already in progress does not release the waiter early.
				private boolean running;

				public void changed(ObservableValue<? extends Worker.State> state, Worker.State oldState, Worker.State newState) {
					running |= newState == Worker.State.RUNNING;
					if (running && (newState == Worker.State.SUCCEEDED || newState == Worker.State.CANCELLED || newState == Worker.State.FAILED)) {
						// The listener removes itself, so they don't pile up at one per load.
						state.removeListener(this);
						loaded.countDown();
					}
				}
			});
			engine.load(checkedURL);
		});
		if (wait && !Platform.isFxApplicationThread() && !SwingUtilities.isEventDispatchThread()) {
			try {
				loaded.await();
			} catch (InterruptedException e) {
				LOG.error(e);
			}
		}
	}
	
	@Override
	public void forkTab(boolean isCtrlClick) {
		forkTab(isCtrlClick, null);
	}
	
	/**
	 * Builds the new tab's WebView, scene and listeners on the FX thread, running at once if
	 * already there, then adds and selects the tab on the Swing thread. Non-empty status-line text
	 * is taken as the URL to open in the new tab.
	 */
	private void forkTab(boolean isCtrlClick, WebView wv) {
			Runnable r = () -> {
				System.out.println("FORK NEW TAB!!!");
				WebView view = wv == null ? new WebView() : wv;

				BrowserFXPanel panel = new BrowserFXPanel(Browser.this);
				panel.setScene(new Scene(view));
				initWebView(view);

				SwingUtilities.invokeLater(() -> {
					String statusURL = status.getText();
					boolean useStatus = statusURL != null && statusURL.length() > 0;
					JScrollPane scrollPane = new JScrollPane(panel);
					scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
					scrollPane.getVerticalScrollBar().setUnitIncrement(20);
					scrollPane.putClientProperty("engine", view.getEngine());
					tabPane.addTab(useStatus ? "Connecting..." : "New Tab", null, scrollPane);
					tabPane.setSelectedComponent(scrollPane);
					// Set before loadURL so the load goes to the new tab rather than the previous
					// one.
					currentBrowserPanel = panel;
					if (useStatus) {
						loadURL(statusURL);
					} else {
						location.setText("");
						frame.setTitle("New Tab");
					}
				});
				
			};
			if (Platform.isFxApplicationThread()) {
				r.run();
			} else {
				Platform.runLater(r);
			};
	}
	
	public Mode getMode() {
		return mode;
	}
	
	public void setRecordedBasicAuth(PasswordAuthentication auth) {
		recordedBasicAuth = auth;
	}
	
	/**
	 * Reads the history on the FX thread and updates the widgets on the Swing thread. With 3
	 * entries at index 1 both arrows show; at index 2 only back shows. Empty history gives "" and
	 * "New Tab". The field and title are written only when they differ.
	 */
	private void revalidateHistoryControls() {
		Runnable r = () -> {
			if (currentBrowserPanel != null && currentBrowserPanel.getScene() != null) {
				WebView view = (WebView)currentBrowserPanel.getScene().getRoot();
				final WebEngine engine = view.getEngine();
				WebHistory hist = engine.getHistory();
				ObservableList<WebHistory.Entry> entries = hist.getEntries();
				int size = entries.size();
				int idx = hist.getCurrentIndex();
				WebHistory.Entry currentEntry = size > 0 ? entries.get(idx) : null;
				String url = currentEntry != null ? currentEntry.getUrl() : "";
				
				String title = currentEntry != null ? currentEntry.getTitle() : "New Tab";
				SwingUtilities.invokeLater(() -> {
					back.setVisible(idx != 0 && size > 1);
					forward.setVisible(idx < size-1);
					
					if (!location.getText().equals(url)) {
						location.setText(url);
					}
					if (!frame.getTitle().equals(title)) {
						frame.setTitle(title);
					}
				});
			}
		};
		if (Platform.isFxApplicationThread()) {
			r.run();
		} else {
			Platform.runLater(r);
		};
	}
	
	/**
	 * Linear search by code; returns null for a code no constant has, such as 3.
	 */
	private static LoadState lookupLoadState(int code) {
		LoadState retval = null;
		for (LoadState ls : LoadState.values()) {
			if (ls.code == code) {
				retval = ls;
				break;
			}
		}
		return retval;
	}
	
	/**
	 * Returns NO_ERROR for 0 and also for any code without a constant, such as 50; only 99 gives
	 * UNKNOWN_ERROR.
	 */
	private static ErrorCode lookupErrorCode(int code) {
		ErrorCode retval = ErrorCode.NO_ERROR;
		if (code != retval.code) {
			for (ErrorCode ec : ErrorCode.values()) {
				if (ec.code == code) {
					retval = ec;
					break;
				}
			}
		}
		return retval;
	}
	
	
	/**
	 * BROWSE is the default. The record toggle and setRecording switch between BROWSE and RECORD,
	 * and getMode exposes the value.
	 */
	public enum Mode {
		BROWSE,
		RECORD,
		REPLAY
	}
	
}
