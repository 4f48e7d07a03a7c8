/*
 * Embeds a JavaFX chart pane in a Swing panel and drives it from the event bus. A selection event
 * picks a cluster and a View; cached or freshly mapped model data becomes a line, bar or pie
 * dataset, and the matching chart is swapped into a stack pane on the JavaFX thread. Ping events
 * append used, total and maximum memory readings to three per-server series, which feed a separate
 * line chart. Datasets are cached per cluster ID and View, and matching tables are built on demand
 * from the same cached lists. Bus events arrive on the Swing event thread while chart work is
 * posted with Platform.runLater, so currentClusterID and currentView are written on one thread and
 * read on the other.
 */
package com.lannobex.portalspy.metrics;

import com.lannobex.portalspy.browser.PingResponse;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.lannobex.portalspy.framework.Constants;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.framework.ThreadSafeDateFormat;
import com.lannobex.portalspy.resource.PortalClusterResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.milalix.Navigation;
import com.lannobex.portalspy.ui.SimpleFrameContent;
import com.lannobex.portalspy.ui.SimpleInternalFrame;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds one current cluster ID and one current View. The chart-showing methods set both, and the
 * dataset, tabular and title getters read them to describe whatever is on screen.
 */
@SuppressWarnings("serial")
public class MetricsViewerFX extends JFXPanel implements BusListener, SimpleFrameContent {

	/**
	 * Argument keys read from METRICS_SELECT and METRICS_AVAILABLE events in handleEvent. For
	 * INVALIDATE only presence matters: any non-null value clears the dataset and tabular caches.
	 */
	public static final String EVENT_ARG_KEY_CLUSTER_METRICS = "clusterMetrics";
	public static final String EVENT_ARG_KEY_MEMORY_METRICS  = "memoryMetrics";
	public static final String EVENT_ARG_KEY_CONFIG_METRICS  = "configMetrics";
	public static final String EVENT_ARG_KEY_PORTLET_METRIC  = "portletMetric";
	public static final String EVENT_ARG_KEY_CHART_TITLE     = "chartTitle";
	public static final String EVENT_ARG_KEY_METRICS_REPORT  = "metricsReport";
	public static final String EVENT_ARG_KEY_INVALIDATE      = "invalidate";
	
	/**
	 * Returned by listenForEvents; handleEvent's switch has a case for each of these six types.
	 */
	private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS = EnumSet.of(
		BusEvent.Type.METRICS_SELECT,
		BusEvent.Type.METRICS_AVAILABLE,
		BusEvent.Type.PING,
		BusEvent.Type.RESOURCE_CLOSE,
		BusEvent.Type.RESOURCE_REMOVE,
		BusEvent.Type.RESOURCE_REMOVEALL);
	private static final Log LOG = LogFactory.getLog( MetricsViewerFX.class );  
	
	/**
	 * Formats tooltip dates and the bar chart's category labels, and parses String x values back
	 * to dates when tables are built. The label pattern and the parse pattern therefore have to
	 * stay the same.
	 */
	public static final DateFormat DATE_DISPLAY = new ThreadSafeDateFormat("MM/dd/yy");
	/**
	 * Formats the time column of memory tables, which have one row per ping timestamp.
	 */
	public static final DateFormat TIME_DISPLAY = new ThreadSafeDateFormat("h:mm:ssa");

	/**
	 * Formats the day column of the time-series tables; this pattern differs from the chart label
	 * pattern.
	 */
	private static final DateFormat TABULAR_DATE_DISPLAY = new ThreadSafeDateFormat("yyyy/MM/dd");
	
	/**
	 * Series names are also the switch keys in the ping handler and the memory table headings, so
	 * renaming one changes both.
	 */
	private static final String USED_SERIES = "Used";
	private static final String AVAIL_SERIES = "Available";
	private static final String MAX_SERIES = "Maximum";
	/**
	 * Cap on points per memory series. When a ping pushes a series to 17 points the oldest is
	 * dropped, leaving 16.
	 */
	private static final int MAX_MEM_PLOTS = 16;
	
	/**
	 * Cluster-wide metrics plotted on the line chart; a View may hold several of them. Their names
	 * become titles through getDisplayName, e.g. UNIQUE_USERS becomes "Unique Users".
	 */
	public enum ClusterMetric {
		UNIQUE_USERS,
		REGISTERED_USERS,
		SITES,
		PAGES,
		USER_GROUPS,
		TOTAL_PAGE_VIEWS,
		FRONT_PAGE_VIEWS,
		MAX_USERS			
	}

	/**
	 * One metric per view. VIEWS and VIEWS_BY_TYPE are drawn as bar charts over days and the other
	 * six as pie charts; each has its own headings in getCurrentTabularTitleList.
	 */
	public enum PortletMetric {
		LOCAL_REMOTE,
		PORTALBEAN_JSR,
		NUM_USERS,
		NUM_USER_TYPES,
		VIEWS,
		VIEWS_TOTAL,
		VIEWS_BY_TYPE,
		VIEWS_BY_TYPE_TOTAL
	}
	
	/**
	 * A single value, so that the memory chart has a View of its own to compare against.
	 */
	public enum MemoryMetric {
		PROFILE
	}
	
	/**
	 * Shared instance. showMemoryMetrics assigns this exact object, which is why handleEvent can
	 * test it with == while other code uses equals.
	 */
	private static final View MEMORY_VIEW = new View(new Enum[]{MemoryMetric.PROFILE});
	/**
	 * Heading row for memory tables. Its order matches the series order built in
	 * getMemoryDatasetForID, which sets the column order in timeSeriesToLongTabular.
	 */
	private static final String MEMORY_TAB_TITLE_LIST = "Time," + USED_SERIES + "," + AVAIL_SERIES + "," + MAX_SERIES;
	
	
	/**
	 * MetricsModel per cluster ID. It is filled from METRICS_AVAILABLE events and by the
	 * background load in showConfigMetrics, and entries are removed along with the cluster
	 * resource.
	 */
	private Map<String, MetricsModel> models = new ConcurrentHashMap<String, MetricsModel>();
	/**
	 * May hold a server ID rather than a cluster ID while the memory view is shown.
	 */
	private String currentClusterID = null;
	private SimpleInternalFrame frame; 
	/**
	 * Null when nothing is charted, after a no-metrics or config selection; the dataset and
	 * tabular getters then return null.
	 */
	private View currentView = null;
	/**
	 * Maps cluster ID to View to chart dataset, filled lazily by the show methods. The inner maps
	 * are plain HashMaps created on first use.
	 */
	private Map<String, Map<View, ObservableList<XYChart.Series<Date, Integer>>>> datasetCache
		= new ConcurrentHashMap<String, Map<View, ObservableList<XYChart.Series<Date, Integer>>>>();
	/**
	 * Maps cluster ID to View to the table rows built by getCurrentTabularData. It is cleared
	 * together with datasetCache so that tables never outlive their datasets.
	 */
	private Map<String, Map<View, Object[][]>> tabularCache
		= new ConcurrentHashMap<String, Map<View, Object[][]>>();
	/**
	 * Memory series per server ID. Invalidation and resource removal leave this map and
	 * memTabularCache untouched, so memory history survives both.
	 */
	private Map<String, ObservableList<XYChart.Series<Date, Integer>>> memDatasetCache
		= new ConcurrentHashMap<String, ObservableList<XYChart.Series<Date, Integer>>>();;
	/**
	 * One memory table per server. It is rebuilt on the JavaFX thread after each ping that carries
	 * a response, and read by getCurrentTabularData for the memory view.
	 */
	private Map<String, Object[][]> memTabularCache = new ConcurrentHashMap<String, Object[][]>();
	private LineChart<Date, Number> lineChart;
	private LineChart<Date, Number> memChart;
	private BarChart<String, Number> barChart;
	private PieChart pieChart;
	/**
	 * Root of the scene. Its first child is the chart on screen, which the width listener and
	 * getTitle rely on.
	 */
	private StackPane stackPane;
	/**
	 * Drag rectangle shared by the three zoom managers. It sits above the line or bar chart in the
	 * pane and is left out while the pie chart is shown.
	 */
	private Rectangle selectRect;
	/**
	 * One tooltip reused by all three charts. Data-node handlers set its text and show it, and
	 * leaving a plot area hides it.
	 */
	private Tooltip toolTip;
	/**
	 * Paired with lineChart, memChart and barChart respectively. The update methods stop the
	 * managers of the other charts and start the one for the chart being shown.
	 */
	private ChartZoomManager czm;
	private ChartZoomManager memCzm;
	private BarChartZoomManager bczm;
	/**
	 * Pixel gaps between the bars of one day and between days.
	 */
	private static final int MIN_DISTANCE_BETWEEN_BARS = 2;
	private static final int MIN_DISTANCE_BETWEEN_CATEGORIES = 10;

	
	/**
	 * Registers for bus events at once but builds the charts inside Platform.runLater. Until that
	 * runnable has run, stackPane, the charts and the zoom managers are still null.
	 */
	public MetricsViewerFX() {
		Bus.getInstance().addListener(this);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				stackPane = new StackPane();
				Scene scene = new Scene(stackPane);
				try {
					// Category axis, because bar data x values are formatted date strings rather
					// than Dates.
					CategoryAxis ca = new CategoryAxis();
					ca.setLabel("Date");
					// Starts empty and is mouse-transparent, so drags reach the chart beneath it;
					// the zoom managers size and place it.
					selectRect = new Rectangle(0, 0, 0, 0);
					selectRect.setFill(Color.DODGERBLUE);
					selectRect.setMouseTransparent(true);
					selectRect.setOpacity(0.3);
					selectRect.setStroke(Color.valueOf("#002966"));
					selectRect.setStrokeType(StrokeType.INSIDE);
					selectRect.setStrokeWidth(3);
					toolTip = new Tooltip();

					// Top-left alignment lets rectangle coordinates be measured from the pane's
					// corner.
					StackPane.setAlignment(selectRect, Pos.TOP_LEFT);
					barChart = new BarChart<String, Number>(ca, createNumberAxis());
					// The plot background is found by its style class, painted white and made to
					// hide the tooltip when the pointer leaves it. The data-node handlers
					// themselves never hide the tooltip.
					Node barChartBG = barChart.lookup(".chart-plot-background");
					
					barChartBG.setStyle("-fx-background-color: white");

					barChartBG.setOnMouseExited(new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							toolTip.hide();
						}});
					barChart.setBarGap(MIN_DISTANCE_BETWEEN_BARS);
					barChart.setCategoryGap(MIN_DISTANCE_BETWEEN_CATEGORIES);
					barChart.setAnimated(true);
					
					// The line chart plots Date x values on a DateAxis.
					DateAxis lineXAxis = createDateAxis();
					NumberAxis lineYAxis = createNumberAxis();

					lineChart = new LineChart<Date, Number>(lineXAxis, lineYAxis);
					Node lineChartBG = lineChart.lookup(".chart-plot-background");
					lineChartBG.setStyle("-fx-background-color: white");
					
					lineChartBG.setOnMouseExited(new EventHandler<MouseEvent>() {
							@Override
							public void handle(MouseEvent event) {
								toolTip.hide();
							}});
					lineChart.setAnimated(true);
					        
					// The memory chart gets its own axis instances, because an axis is a node and
					// can have only one parent.
					memChart = new LineChart<Date, Number>(createDateAxis(), createNumberAxis());
					memChart.lookup(".chart-plot-background").setStyle("-fx-background-color: white");
					memChart.getYAxis().setLabel("MB");
					
					// Memory values are in bytes; tick labels show megabytes.
					((NumberAxis)memChart.getYAxis()).setTickLabelFormatter( new StringConverter<Number>() {

						@Override
						public String toString( Number object ) {
							// Example: 268435456 bytes divided by 1024 twice gives a tick label of
							// 256, and fromString("256") multiplies back to 268435456.
							Number newnum = (int) ((double)object / 1024 / 1024);
							return newnum.toString();
						}

						@Override
						public Number fromString( String string ) {
							int num = Integer.parseInt( string );
							return num * 1024 * 1024;
						} } );
					
					memChart.getXAxis().setLabel("Time");
					memChart.setAnimated(true);
					
					// The pie's content region is found by its style class so that leaving it
					// hides the tooltip.
					pieChart = new PieChart();
					Node pieChartBG = pieChart.lookup(".chart-content");
					pieChartBG.setOnMouseExited(new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							toolTip.hide();
						}});
					// The legend is hidden because each slice carries its own label, which
					// updatePieChart wraps.
					pieChart.setLabelsVisible(true);
					pieChart.setLegendVisible(false);
					pieChart.setAnimated(true);
					
					// Re-render bar and pie charts when the scene width changes.
					scene.widthProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
						// The PortletMetric cast relies on bar and pie charts being shown only for
						// portlet views; the line charts used for cluster and memory views fail
						// the instanceof test. Passing a null title makes the update methods keep
						// the chart's present title.
						if(stackPane.getChildren().size() > 0) {
							Chart c = (Chart) stackPane.getChildren().get(0);
							if(c != null && currentView != null && (c instanceof BarChart || c instanceof PieChart)) {
									String clusterID = currentClusterID;
									PortletMetric pm = (PortletMetric) currentView.getMetrics()[0];
									showPortletMetric(clusterID, null, pm);
							}
					}});
					stackPane.setBackground(Background.EMPTY);
					scene.setFill(Color.TRANSPARENT);
					// Built last because each needs the pane, the rectangle and its chart to
					// exist.
					czm = new ChartZoomManager(stackPane, selectRect, lineChart);
					memCzm = new ChartZoomManager(stackPane, selectRect, memChart);
					bczm = new BarChartZoomManager(stackPane, selectRect, barChart);
				} catch (Exception e) {
					e.printStackTrace();
				}
				setScene(scene);
			}
		});
	}
	
	/**
	 * Null until the constructor's JavaFX runnable has run.
	 */
	public Node getNode() {
		return this.stackPane;
	} 
	
	private static DateAxis createDateAxis() {
		DateAxis dateAxis = new DateAxis();
		dateAxis.setLabel("Date");

		return dateAxis;
	}

	/**
	 * Integer tick labels, so counts show no fractions.
	 */
	private static NumberAxis createNumberAxis() {
		NumberAxis numberAxis = new NumberAxis();
		numberAxis.setTickLabelFormatter(new NumberStringConverter(NumberFormat.getIntegerInstance()));
		numberAxis.setLabel("Amount");
	
		return numberAxis;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, MetricsModel> getModels() {
		return models;
	}
	
	public String getCurrentClusterID() {
		return currentClusterID;
	} 
		
	/**
	 * Resolves the current ID through ResourceManager. A lookup failure is logged and yields null,
	 * as does having no current ID.
	 */
	public PortalClusterResource getCurrentCluster() {
		PortalClusterResource retval = null;
		if(currentClusterID != null) {
			try {
				retval = (PortalClusterResource) ResourceManager.getInstance().getResource(currentClusterID);
			} catch (ResourceException e) {
				LOG.warn(e);
			}
		}
		return retval;
	}
	
	public MetricsModel getCurrentModel() {
		MetricsModel model = null;
		if(currentClusterID != null)
			model = models.get(currentClusterID);
		return model;
	}
	
	/**
	 * Creates and stores an empty per-cluster map on first request, so callers always get a map to
	 * put into.
	 */
	private Map<View, ObservableList<XYChart.Series<Date, Integer>>> getDataMapForID(String id) {
		Map<View, ObservableList<XYChart.Series<Date, Integer>>> retval 
		= datasetCache.get(id);
		if(retval == null) {
			retval = new HashMap<View, ObservableList<XYChart.Series<Date, Integer>>>();
			datasetCache.put(id, retval);
		}
		return retval;
	}
	
	/**
	 * Builds the three memory series on first use, in Used, Available, Maximum order, and keeps
	 * them. Later pings append to the same series objects the memory chart is bound to.
	 */
	private ObservableList<Series<Date, Integer>> getMemoryDatasetForID(String id) {
			ObservableList<Series<Date, Integer>> memorySeries
			= memDatasetCache.get(id);
			if(memorySeries == null) {
				Series<Date, Integer> used, avail, max;
				used = new XYChart.Series<Date, Integer>();
				used.setName(USED_SERIES);
				avail = new XYChart.Series<Date, Integer>();
				avail.setName(AVAIL_SERIES);
				max = new XYChart.Series<Date, Integer>();
				max.setName(MAX_SERIES);
				memorySeries = FXCollections.<Series<Date, Integer>>synchronizedObservableList(
					FXCollections.observableArrayList(used, avail, max));
				memDatasetCache.put(id, memorySeries);		
			}
			return memorySeries;
	}
	
	/**
	 * Returns null when the ID or view is null, or when the show method has not yet built that
	 * view's dataset. It never builds one itself.
	 */
	private ObservableList getDatasetForIDandView(String id, View view) {
		ObservableList retval = null;
		//ensure that the view is valid before attempting 
		//dealing with cache
		if(id != null && view != null) {
			Map<View, ObservableList<XYChart.Series<Date, Integer>>> clusterDatasetCache 
			= getDataMapForID(id);
			
			retval = clusterDatasetCache.get(view);
		}
		return retval;
	}

	/**
	 * The memory view reads its own per-server cache; every other view goes through datasetCache.
	 */
	public ObservableList getCurrentDataset() {
		ObservableList retval = null;

		if(currentClusterID != null && currentView != null) {
			//special case for memory usage, which has its own cache.
			retval = (MEMORY_VIEW.equals(currentView)) 
				     ? getMemoryDatasetForID(currentClusterID) 
				     : getDatasetForIDandView(currentClusterID, currentView);
		}
		
		return retval;
	}
	
	private Map<View, Object[][]> getTabularCacheByID(String id) {
		Map<View, Object[][]> retval = tabularCache.get(id);
		if(retval == null) {
			retval = new HashMap<View, Object[][]>();
			tabularCache.put(id, retval);
		}
		return retval;
	}
	
	/**
	 * Returns cached rows when present. Otherwise it builds them from the current dataset
	 * according to the view type and stores them, the memory view in memTabularCache and the
	 * others in tabularCache. Pie views give two-column rows; day-based views give a day column
	 * plus one column per series.
	 */
	public Object[][] getCurrentTabularData() {
		Object[][] retval = null;
		if(currentClusterID != null && currentView != null) {
			Map<View, Object[][]> clusterTabularCache = null;
			//Lookup our cached data for this view and cluster.
			//Note that the mem usage uses a single tabular cache per
			//cluster, unlike the other views.
			if(!MEMORY_VIEW.equals(currentView)) {
				clusterTabularCache = getTabularCacheByID(currentClusterID);
				retval = clusterTabularCache.get(currentView);
			} else {
				retval = memTabularCache.get(currentClusterID);
			}
			//Lack of a cached value means we need to rebuild the table
			//using model data.
			if (retval == null) {
				// For VIEWS and VIEWS_BY_TYPE the dataset holds String categories, which
				// timeSeriesToTabular parses back with DATE_DISPLAY.
				ObservableList currentDataset = getCurrentDataset();
				if (currentView.getType().equals(PortletMetric.class)) {
					PortletMetric metric = (PortletMetric) currentView.getMetrics()[0];
					switch (metric) {
					case LOCAL_REMOTE:
					case PORTALBEAN_JSR:
						retval = pieToTabular(currentDataset);
						break;
					case NUM_USERS:
					case VIEWS_TOTAL:
						retval = pieToTabular(currentDataset);
						break;
					case NUM_USER_TYPES:
					case VIEWS_BY_TYPE_TOTAL:
						retval = pieToTabular(currentDataset);
						break;
					case VIEWS:
					case VIEWS_BY_TYPE:
						retval = timeSeriesToTabular(currentDataset);
						break;
					default:
						break;
					}
				} else if (currentView.getType().equals(MemoryMetric.class)) {
					// Memory values are bytes, kept as longs.
					retval = timeSeriesToLongTabular(currentDataset);
				} else {
					retval = timeSeriesToTabular(currentDataset);
				}
				//Cache the rebuilt table to improve peformance for re-renders.
				if(clusterTabularCache != null)
					clusterTabularCache.put(currentView, retval);
				else
					memTabularCache.put(currentClusterID, retval);
			}
		}
		return retval;
	}
	
	/**
	 * Splits the heading list on commas, e.g. "Portlet,Views" gives two headings matching the
	 * two-column pie rows.
	 */
	public String[] getCurrentTabularTitles() {
		return getCurrentTabularTitleList().split(",");
	}
	
	/**
	 * Headings for the current view, or null when no view is set. Day-based portlet views add one
	 * heading per series name in dataset order, which is the column order timeSeriesToTabular
	 * uses.
	 */
	public String getCurrentTabularTitleList() { 
		String retval = null; 
		if(currentView != null) {
			if (currentView.getType().equals(PortletMetric.class)) {
				PortletMetric metric = (PortletMetric) currentView.getMetrics()[0];
				switch (metric) {
				case LOCAL_REMOTE:
				case PORTALBEAN_JSR:
					retval = "Type,Count";
					break;
				case NUM_USERS:
					retval = "Portlet,User Installs";
					break;
				case VIEWS_TOTAL:
					retval = "Portlet,Views";
					break;
				case NUM_USER_TYPES:
					retval = "Portlet Type,User Installs";
					break;
				case VIEWS_BY_TYPE_TOTAL:
					retval = "Portlet Type,Views";
					break;
				case VIEWS:
					retval = "Day";
					// Only series names are read here, so the element type in the cast does not
					// matter.
					for (XYChart.Series<Long, Integer> series : (ObservableList<XYChart.Series<Long, Integer>>) getCurrentDataset()) { 
						retval += "," + series.getName();
					}
					break;
				case VIEWS_BY_TYPE:
					retval = "Day";
					for (XYChart.Series<Long, Integer> series : (ObservableList<XYChart.Series<Long, Integer>>) getCurrentDataset()) { 
						retval += "," + series.getName();
					}
					break;
				default:
					break;
				}
			} else if (currentView.getType().equals(ClusterMetric.class)) {
				retval = "Day";
				// This cast succeeds because showClusterMetrics builds its View from the
				// ClusterMetric varargs array; a plain Enum[] holding cluster metrics would not
				// cast. For [TOTAL_PAGE_VIEWS, SITES], sorted by ordinal to SITES then
				// TOTAL_PAGE_VIEWS, the list is "Day,Sites,Total Page Views".
				for (ClusterMetric m : (ClusterMetric[]) currentView.getMetrics()) { 
					String name = getDisplayName(m.toString());
					retval += "," + name;
				}
			} else {
				// The memory view is the one remaining View type.
				retval = MEMORY_TAB_TITLE_LIST;
			}
		}
		return retval;
	}
	
	public View getCurrentView() {
		return currentView;
	}	

	
	@Override
	public EnumSet<BusEvent.Type> listenForEvents() {
		return SUPPORTED_EVENTS;
	}

	/**
	 * Bus events are handled on the Swing event thread, which is why chart changes are posted with
	 * Platform.runLater.
	 */
	@Override
	public boolean listenOnEDT() {
		return true;
	}

	/**
	 * After the switch a METRICS_FILTER_REFRESH is sent unless the case cleared the flag or
	 * returned early. It therefore follows METRICS_AVAILABLE, cluster resource close or remove,
	 * and remove-all.
	 */
	@Override
	public void handleEvent(BusEvent event) {
		boolean sendFilterRefreshEvent = true;
		switch(event.getType()) {
		case PING :
			sendFilterRefreshEvent = false;
			PingResponse ppr = (PingResponse) event.getArg("pingResponse");
			// Without a ping response the ID falls back to the current cluster. notify requires
			// that ID to be the one shown and the application to be in metrics mode.
			String id = (ppr != null) ? ppr.getServerID() : currentClusterID;
			boolean notify = id != null && id.equals(currentClusterID) && Navigation.getCurrentMode() == Constants.Mode.METRICS;
			if (ppr != null) {
				// Taken once on the event thread so that all three series get the same x value for
				// this ping.
				Date currentTime = new Date();
				ObservableList<Series<Date, Integer>> memorySeries = getMemoryDatasetForID(id);
				// The appends run on the JavaFX thread because these series may be bound to
				// memChart.
				Platform.runLater(() -> {
					ObservableList<Data<Date, Integer>> data = null;
					try {
					for (Series<Date, Integer> series: memorySeries) {
						String seriesName = series.getName();
						data = series.getData(); 
						if (data != null) {
							
							// Used takes getUsedMem, Available takes getTotalMem and Maximum takes
							// getMaxMem.
							switch(seriesName) {
							case USED_SERIES:
								data.add(new Data(new Date(currentTime.getTime()), ppr.getUsedMem()));
								break;
							case AVAIL_SERIES:
								data.add(new Data(new Date(currentTime.getTime()), ppr.getTotalMem()));
								break;
							case MAX_SERIES:
								data.add(new Data(new Date(currentTime.getTime()), ppr.getMaxMem()));
								break;
							default:
								break;						
							}
							//Maintain history max of 16 datapoints per metric series.
							if(data.size() > MAX_MEM_PLOTS)
								data.remove(0);
						} else {
							LOG.warn("null series data for " + seriesName);
							LOG.warn("data: "+data);
							LOG.warn("ppr: "+ppr);
							LOG.warn("currentTime: "+currentTime);
						}					
					}
					} catch(Exception e) {
						LOG.error(e);
						LOG.error("ppr: "+ppr);
						LOG.error("currentTime: "+currentTime);
						LOG.error("data: "+data);
					}
				//Built on the JavaFX thread, after the new points: the series change there.
 				Object[][] table = MetricsViewerFX.timeSeriesToLongTabular((ObservableList<XYChart.Series<Date, Long>>) (ObservableList) memorySeries);
 				//Only cache a non-empty table.
				if(table.length > 0)
					memTabularCache.put(id, table);
				//the shown table follows
				if(notify)
					Bus.getInstance().sendEvent(BusEvent.Type.METRICS_VIEW_REFRESH);
				});
			} 
			// The reference comparison works because MEMORY_VIEW is the instance showMemoryMetrics
			// stores. The redraw's runLater is queued after the append above, so the chart shows
			// the new point. The null title keeps the memory chart's title, and memory views get
			// no subtitles, so the title does not grow.
			if(notify && currentView == this.MEMORY_VIEW) {
				showMemoryMetrics(id, null, null);
				Bus.getInstance().sendEvent(BusEvent.Type.METRICS_VIEW_REFRESH);
			}
			break;
		case METRICS_SELECT :
			LOG.debug("metricsviewer received metrics show event.");
			sendFilterRefreshEvent = false;
			// A non-null INVALIDATE argument clears the cached datasets and tables of every
			// cluster before the new view is built; the memory caches are kept.
			if(event.getArg(EVENT_ARG_KEY_INVALIDATE) != null) {
				//Clear caches so that changes can register.
				LOG.debug("metricsviewer received metrics filter update event. clearing caches.");
				datasetCache.clear();
				tabularCache.clear();
			}
			// A config selection opens the settings and returns, so no view refresh or filter
			// refresh is sent.
			if (event.getArg(EVENT_ARG_KEY_CONFIG_METRICS) != null) {
				String serverID = (String) event.getArg("clusterID");
				showConfigMetrics(serverID);
				return;
			}
			// The memory selection reads serverID and serverName; the other branches read
			// clusterID and clusterName.
			if (event.getArg(EVENT_ARG_KEY_MEMORY_METRICS) != null) {
					String serverID = (String) event.getArg("serverID");
					String serverName = (String) event.getArg("serverName");
					showMemoryMetrics(serverID, (String)event.getArg(EVENT_ARG_KEY_CHART_TITLE), serverName);			
					setSubtitle(serverName);
			} else {
				String clusterID = (String) event.getArg("clusterID");
				String clusterName = (String) event.getArg("clusterName");			
				if (event.getArg(EVENT_ARG_KEY_CLUSTER_METRICS) != null) {

					// With a title the argument is a single ClusterMetric; without one it is an
					// array, and the varargs overload supplies the title.
					if(event.getArg(EVENT_ARG_KEY_CHART_TITLE) != null) {
						showClusterMetrics( 
							clusterID,
							(String) event.getArg(EVENT_ARG_KEY_CHART_TITLE),
							(ClusterMetric) event.getArg(EVENT_ARG_KEY_CLUSTER_METRICS));
					} else {
						showClusterMetrics( 
							clusterID,
							(ClusterMetric[]) event.getArg(EVENT_ARG_KEY_CLUSTER_METRICS));
					} 
				} else if (event.getArg(EVENT_ARG_KEY_PORTLET_METRIC) != null) {
					showPortletMetric(clusterID,
									(String)event.getArg(EVENT_ARG_KEY_CHART_TITLE),
									(PortletMetric) event.getArg(EVENT_ARG_KEY_PORTLET_METRIC));
				} else {
					// When neither metric argument is present the view is cleared and no refresh
					// event is sent.
					showNoMetrics(clusterID);
					return;
				}
				// Set even when no model exists for the cluster; in that case the show methods
				// change nothing.
				setSubtitle(clusterName);
			}
			Bus.getInstance().sendEvent(BusEvent.Type.METRICS_VIEW_REFRESH);
			break;
		case METRICS_AVAILABLE:
			LOG.debug("Got metrics available event.");
			// Stores the model only. Datasets already cached for the cluster are kept until an
			// invalidating selection or a removal clears them.
			String clusterID = (String) event.getArg("clusterID");
			MetricsModel metricsModel = (MetricsModel) event.getArg(EVENT_ARG_KEY_METRICS_REPORT);
			models.put(clusterID, metricsModel);
			break;
		case RESOURCE_CLOSE:
		case RESOURCE_REMOVE : 
			// Only cluster resources have cached data here; other resource types also suppress the
			// filter refresh.
			if (PortalClusterResource.class.equals( event.getArg("portalResourceType"))) {
				String uid = (String) event.getArg("uid");
				this.models.remove(uid);
				datasetCache.remove(uid);
				tabularCache.remove(uid);
				//clear the subtitle if the removed cluster is the one shown
				if(uid.equals(currentClusterID))
				    clearSubtitle();
			} else {
				sendFilterRefreshEvent = false;
			} 
			break;
		// Drops the models, cached datasets and tables of every cluster.
		case RESOURCE_REMOVEALL:			
			models.clear(); 
			datasetCache.clear();
			tabularCache.clear();
			clearSubtitle();
			break;
		}
		if(sendFilterRefreshEvent) 
			Bus.getInstance().sendEvent(BusEvent.Type.METRICS_FILTER_REFRESH);
	}
	
	/**
	 * Picks which parts the filter title includes. Cluster views pass only useDate; LOCAL_REMOTE
	 * and PORTALBEAN_JSR pass only usePortlets; NUM_USERS and NUM_USER_TYPES pass useTopN and
	 * usePortlets; other portlet views pass all three. Memory views get no subtitles.
	 */
	private String[] getSubtitles() {
		String[] retval = new String[0];
		if(currentView != null) {
			if (currentView.getType().equals(ClusterMetric.class)) {
				retval = getSubtitles(false, true, false);
			} else if (currentView.getType().equals(PortletMetric.class)) {
				PortletMetric metric = (PortletMetric) currentView.getMetrics()[0];
				switch (metric) {
				case LOCAL_REMOTE:
				case PORTALBEAN_JSR:
					retval = getSubtitles(false, false, true);
					break;
				case NUM_USERS:
				case NUM_USER_TYPES:
					retval = getSubtitles(true, false, true);
					break;
				default:
					retval = getSubtitles(true, true, true);
				}
			}
		}
		return retval;
	}
	
	/**
	 * The result is the cluster's display name, followed by the model's filter title when that is
	 * non-empty. With no current cluster the array is empty. The model is read through
	 * getCurrentModel and is expected to exist for the current cluster.
	 */
	private String[] getSubtitles(boolean useTopN, boolean useDate, boolean usePortlets) {
		String[] subtitles = new String[0];
		PortalClusterResource pcr = getCurrentCluster();
		if (pcr != null) {
			MetricsModel model = getCurrentModel();
			List<String> subtitleList = new ArrayList<String>();
			subtitleList.add(pcr.getDisplayName());
			if (model.getFilterTitle(useTopN, useDate, usePortlets).length() > 0) {
				subtitleList.add(model.getFilterTitle(useTopN, useDate, usePortlets));
			}			
			subtitles = subtitleList.toArray(new String[subtitleList.size()]);
		}
		return subtitles;
	}
	
	/**
	 * Does nothing, not even change the current view, when no model is loaded for the cluster.
	 * Otherwise it makes a single-metric View current, builds and caches its dataset on first use,
	 * and hands it to the pie or bar chart.
	 */
	private void showPortletMetric(String clusterID, String reportTitle, PortletMetric metric) {
		MetricsModel model = models.get(clusterID);
		if(model != null) {
			currentClusterID = clusterID;
			currentView = new View(new Enum[]{metric});
						
			Map<View, ObservableList<XYChart.Series<Date, Integer>>> clusterDatasetCache = 
					datasetCache.get(currentClusterID);
			if(clusterDatasetCache == null) {
				clusterDatasetCache = new HashMap<View, ObservableList<XYChart.Series<Date, Integer>>>();
				datasetCache.put(currentClusterID, clusterDatasetCache);
			}
	 		// A raw list, because pie views hold PieChart.Data while bar views hold String-keyed
	 		// series.
	 		ObservableList dataset = clusterDatasetCache.get(currentView);
			
			switch (metric) {
			case LOCAL_REMOTE:
				if (dataset == null) {
					dataset = mapToPie(model.getLocalVsRemoteData());
					clusterDatasetCache.put(currentView, dataset);
				}
				updatePieChart(dataset, reportTitle);
				break;
			case PORTALBEAN_JSR:
				if (dataset == null) {
					dataset = mapToPie(model.getPortalBeanVsJSRData());
					clusterDatasetCache.put(currentView, dataset);
				}
				updatePieChart(dataset, reportTitle);
				break;
			case NUM_USERS:
				if (dataset == null) {
					dataset = mapToPie(model.getNumUserDataWithTitles());
					clusterDatasetCache.put(currentView, dataset);
				}
				updatePieChart(dataset, reportTitle);
				break;
			case VIEWS_TOTAL:
				if (dataset == null) {
					dataset = mapToPie(model.getPortletHitSumsDataWithTitles());
					clusterDatasetCache.put(currentView, dataset);
				}
				updatePieChart(dataset, reportTitle);
				break;
			case NUM_USER_TYPES:
				if (dataset == null) {
					dataset = mapToPie(model.getNumUserTypeDataWithTitles());
					clusterDatasetCache.put(currentView, dataset);
				}
				updatePieChart(dataset, reportTitle);
				break;
			case VIEWS_BY_TYPE_TOTAL:
				if (dataset == null) {
					dataset = mapToPie(model.getPortletTypeHitSumsDataWithTitles());
					clusterDatasetCache.put(currentView, dataset);
				}
				updatePieChart(dataset, reportTitle);
				break;
			// Bar views use the list form of mapToTimeSeries, which turns dates into category
			// strings.
			case VIEWS:
				if (dataset == null) {
					dataset = mapToTimeSeries(model.getPortletHitsDataWithTitles());
					clusterDatasetCache.put(currentView, dataset);
				}
				updateBarChart(dataset, reportTitle);
				break;
			case VIEWS_BY_TYPE:
				if (dataset == null) {
					dataset = mapToTimeSeries(model.getPortletTypeHitsDataWithTitles());
					clusterDatasetCache.put(currentView, dataset);
				}
				updateBarChart(dataset, reportTitle);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The title is the display name of a single metric, e.g. SITES gives "Sites", or "Cluster
	 * Usage" for several. At least one metric is needed, because metrics[0] is read otherwise.
	 */
	private void showClusterMetrics(String clusterID, ClusterMetric... metrics) {
		showClusterMetrics(
				clusterID,
				(metrics.length > 1)
						? "Cluster Usage"
						: getDisplayName(metrics[0].toString()), 
				metrics);
	}
	
	/**
	 * Leaves the chart on screen as it is and only resets the selection state.
	 */
	private void showNoMetrics(String serverID) {
		currentClusterID = serverID;
		currentView = null;
	}
	/**
	 * Opens the settings through a command on the Swing thread. When no model is loaded for the
	 * server, it loads one in the background and reopens the settings once the model arrives.
	 */
	private void showConfigMetrics(String serverID) {
		currentClusterID = serverID;
		currentView = null;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Launcher.executeCommand(this, "showMetricsSettings(\""+currentClusterID+"\")");
			}});
		MetricsModel model = models.get(serverID);
		if(model == null) {
			try {
				PortalClusterResource pcr = (PortalClusterResource) ResourceManager.getInstance().getResource(serverID);
				// doInBackground runs off the event thread and does the fetch and save work; done
				// runs on the event thread.
				SwingWorker worker = new SwingWorker<MetricsModel, Object>() {
					@Override
					protected MetricsModel doInBackground() throws Exception {
						// With a last retrieval time, only the report since then is fetched and
						// merged into the stored XML; otherwise the full report is fetched.
						Date lastRetrieval = pcr.getLastRetrieval(); 
						String reportXML = pcr.getReportXML();
						String loadedMetrics = 
							(lastRetrieval != null) ?
							pcr.getAdapter().getMetricsReportSince(lastRetrieval) :					
							pcr.getAdapter().getMetricsReport();
						
						if(reportXML == null) { 
							//No cached report yet, so there is nothing to merge.
							LOG.debug("Setting metrics without merge.");
							reportXML = loadedMetrics;	
						} else { 
							//merge older with newer metrics
							LOG.debug("Attempting metrics merge...");
							reportXML = MetricsModel.mergeReports(reportXML, loadedMetrics, lastRetrieval);
							LOG.debug("Merge complete.");
						}
						pcr.setReportXML(reportXML);
						MetricsModel model = new MetricsModel(pcr.getUID(), reportXML);
						//record the last time content was retrieved
						//if the metrics are enabled
						if(model.isMetricsEnabled()) {
							// Not updated for disabled metrics, so the next load fetches from the
							// earlier retrieval time, or in full if there was none.
							pcr.setLastRetrieval( new Date() );
						}
						//either way, save the resource.
						pcr.save();
						//return its model to notify any interested
						//parties.
						return model;							
					}
					@Override
					protected void done() {
						// get() rethrows a failure from doInBackground, which is then logged. The
						// LOGO_OFF in finally pairs with the LOGO_ON sent before execute. The
						// METRICS_AVAILABLE event is also handled by handleEvent here, which
						// stores the same model again and sends a filter refresh.
						try {
							MetricsModel model = (MetricsModel) get();
							models.put(pcr.getUID(), model);
							BusEvent metricsAvailableEvent = new BusEvent(
								BusEvent.Type.METRICS_AVAILABLE);
							metricsAvailableEvent.setArg("clusterID", pcr.getUID());
							metricsAvailableEvent.setArg("clusterName", pcr.getDisplayName());
							metricsAvailableEvent.setArg(EVENT_ARG_KEY_METRICS_REPORT, model);
							Bus.getInstance().sendEvent(metricsAvailableEvent);
							//Show the settings again now that the model is loaded.
							Launcher.executeCommand(this, "showMetricsSettings(\""+currentClusterID+"\")");
						} catch(Exception e) {
							LOG.error(e);
						} finally {
							Bus.getInstance().sendEvent(BusEvent.Type.LOGO_OFF);
						}
					}
				};
				Bus.getInstance().sendEvent(BusEvent.Type.LOGO_ON);
				worker.execute();				
			} catch(Exception e) {
				LOG.error(e);
			}
		}
	}

	/**
	 * A null title is the ping redraw path: the chart keeps its present title and the subtitle is
	 * dropped. Otherwise title and subtitle are joined on a new line, e.g. "T" and "S" give
	 * "T\nS", which getTitle shows as "T: S".
	 */
	private void showMemoryMetrics(String serverID, String reportTitle, String subTitle) {
		currentClusterID = serverID;
		currentView = MEMORY_VIEW;
		
		if (reportTitle == null) {
			reportTitle = memChart.getTitle();
			subTitle = null;
		} else if (subTitle != null) {
			reportTitle = reportTitle + "\n" + subTitle;
		}
		updateLineChart(memChart, getMemoryDatasetForID(serverID),
			reportTitle);
	}
	
	/**
	 * Does nothing when no model is loaded for the cluster. View sorts the caller's metrics array
	 * in place, so the same metric set in any order maps to one cache entry.
	 */
	private void showClusterMetrics(String clusterID, String reportTitle, ClusterMetric... metrics) {
		MetricsModel model = models.get(clusterID);
		if(model != null) {
			currentClusterID = clusterID;
			currentView = new View(metrics);

			Map<View, ObservableList<XYChart.Series<Date, Integer>>> clusterDatasetCache = 
					datasetCache.get(currentClusterID);
			if(clusterDatasetCache == null) {
				clusterDatasetCache = new HashMap<View, ObservableList<XYChart.Series<Date, Integer>>>();
				datasetCache.put(currentClusterID, clusterDatasetCache);
			}
	 		ObservableList<XYChart.Series<Date, Integer>> dataset = clusterDatasetCache.get(currentView);
	 		if(dataset == null) {
	 			dataset = mapToTimeSeries(model.getClusterMetricData(metrics));
	 			clusterDatasetCache.put(currentView, dataset);
	 		}
	 		updateLineChart(lineChart, dataset, reportTitle);
		}
	}
	
	
	//################################# UPDATE CHARTS BELOW #######
	private void updateLineChart (LineChart chart, ObservableList<XYChart.Series<Date, Integer>> data, String title) {
		// Runs on the JavaFX thread. It switches the zoom managers to this chart, re-enables
		// auto-ranging, detaches the old data and places the chart under the selection rectangle
		// before binding the new series.
		Platform.runLater(() -> {
			toolTip.hide();
			bczm.stop();
			if (chart == memChart) {
				czm.stop();
				memCzm.start();
			} else {
				memCzm.stop();
				czm.start();
			}
			chart.getXAxis().setAutoRanging(true);
			chart.getYAxis().setAutoRanging(true);
			chart.setData(FXCollections.<Series<Date, ? extends Number>>
				emptyObservableList());
			chart.setAnimated(true);
			stackPane.getChildren().setAll(chart, selectRect);
			// Subtitles follow the title, the first after a newline and the rest after commas:
			// title "Sites" with subtitles "A" and "B" gives "Sites\nA, B".
			String combinedTitle = title;
			boolean first = true;
			for (String subtitle : getSubtitles()) {
				if (first) {
					combinedTitle += "\n" + subtitle;
					first = false;
				} else {
					combinedTitle += ", " + subtitle;
				}
			}
			chart.setTitle(combinedTitle);
			chart.setData(data);
			
			// Tooltips are attached after setData, because the chart creates the data nodes when
			// the series are added; the cast to Region matches the line chart's point symbols.
			for (Series<Date, Integer> series : data )
			{
				for (Data<Date, Integer> item : series.getData())
				{
					Region n = (Region) item.getNode();
					// The tooltip text is the series name, the date and the value on three lines.
					String ttText = series.getName() + "\n" + DATE_DISPLAY.format(item.getXValue()) + "\n" + item.getYValue();				
					n.setOnMouseEntered(new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							toolTip.setText(ttText);
							toolTip.show(chart, event.getScreenX() + 5, event.getScreenY() + 5);
						}});
					n.setOnMouseMoved(new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							toolTip.setText(ttText);
							toolTip.show(chart, event.getScreenX() + 5, event.getScreenY() + 5);
						}});
				}
			}
		});
	}

	/**
	 * Stops all three zoom managers and shows the pie without the selection rectangle. A null
	 * title, as from the width listener, keeps the present title so that subtitles are not
	 * appended twice.
	 */
	private void updatePieChart(ObservableList data, String title) {
		Platform.runLater(() -> {
			toolTip.hide();
			bczm.stop();
			czm.stop();
			memCzm.stop();
			stackPane.getChildren().setAll(pieChart);
			String combinedTitle = title;
			if(combinedTitle == null) {
				combinedTitle = pieChart.getTitle();
			} else {			
				boolean first = true;
				for (String subtitle : getSubtitles()) {
					if (first) {
						combinedTitle += "\n" + subtitle;
						first = false;
					} else {
						combinedTitle += ", " + subtitle;
					}
				}
			}
			pieChart.setTitle(combinedTitle);
			pieChart.setData(data);

			try {
			// The label text node is private in PieChart.Data, so it is read reflectively to wrap long labels.
			Field f = PieChart.Data.class.getDeclaredField("textNode");
			f.setAccessible(true);
			
			for(Object data_center: data) {
				PieChart.Data dataItem = (PieChart.Data) data_center;
		        Text textNode = (Text) f.get(dataItem);
				// Labels wrap at 100 pixels and are centred.
				textNode.setWrappingWidth(100d);
				textNode.setTextAlignment(TextAlignment.CENTER);
		        Node n = dataItem.getNode();
		        // The tooltip shows the slice name and its value truncated to an int.
		        String ttText = dataItem.getName() + "\n" + ((int)dataItem.getPieValue());
		        
		        n.setOnMouseEntered(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						toolTip.setText(ttText);
						toolTip.show(pieChart, event.getScreenX() + 5, event.getScreenY() + 5);
					}});
				n.setOnMouseMoved(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						toolTip.setText(ttText);
						toolTip.show(pieChart, event.getScreenX() + 5, event.getScreenY() + 5);
					}});
			}
			} catch (Exception e) {
				LOG.error(e);
			}
		});
	}
	/**
	 * Follows the same flow as updateLineChart but with the bar zoom manager; as in
	 * updatePieChart, a null title keeps the present one. Tooltips show the series name, the day
	 * string and the value as a long.
	 */
	private void updateBarChart(ObservableList<XYChart.Series<String, Number>> data, String title) {
		Platform.runLater(() -> {
			toolTip.hide();
			czm.stop();
			memCzm.stop();
			bczm.start();
			barChart.getXAxis().setAutoRanging(true);
			barChart.getYAxis().setAutoRanging(true);
			barChart.setData(FXCollections.<Series<String, Number>>
				emptyObservableList());
			barChart.setAnimated(true);
			stackPane.getChildren().setAll(barChart, selectRect);
			String combinedTitle = title;
			if(combinedTitle == null) {
				combinedTitle = barChart.getTitle();
			} else {			
				boolean first = true;
				for (String subtitle : getSubtitles()) {
					if (first) {
						combinedTitle += "\n" + subtitle;
						first = false;
					} else {
						combinedTitle += ", " + subtitle;
					}
				}
			}
			barChart.setTitle(combinedTitle);
			barChart.setData(data);
			for (XYChart.Series<String, Number> series : data )
			{
				for (XYChart.Data<String, Number> item : series.getData())
				{
					Node n = (Node) item.getNode();
					String ttText = series.getName() + "\n" + item.getXValue() + "\n" + item.getYValue().longValue();				
					n.setOnMouseEntered(new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							toolTip.setText(ttText);
							toolTip.show(barChart, event.getScreenX() + 5, event.getScreenY() + 5);
						}});
					n.setOnMouseMoved(new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							toolTip.setText(ttText);
							toolTip.show(barChart, event.getScreenX() + 5, event.getScreenY() + 5);
						}});
				}
			}
		});
	}
	// MAPS AND DATA DEFINITIONS BELOW
	
	private static ObservableList<PieChart.Data> mapToPie(List<Pair<String, Integer>> list) {
		// Slices follow list order; a null value fails at unboxing.
		List<PieChart.Data> data = new ArrayList<PieChart.Data>();
		for (Pair<String, Integer> entry : list ) {
			data.add(new PieChart.Data(entry.getKey(), (int)entry.getValue()));
		}
		return FXCollections.observableArrayList(data);
	}
	/**
	 * Slice order follows the map's iteration order.
	 */
	private static ObservableList<PieChart.Data> mapToPie(Map<String, Integer> map) {
		List<PieChart.Data> data = new ArrayList<PieChart.Data>();
		for (Entry<String, Integer> entry : map.entrySet() ) {
			data.add(new PieChart.Data(entry.getKey(), (int)entry.getValue()));
		}
		return FXCollections.observableArrayList(data);
	}

	
	//Time series --> rows of time and one value per series, ordered by date
	private static Object[][] timeSeriesToLongTabular(ObservableList<XYChart.Series<Date, Long>> col) {
		
		// Merges the series into rows keyed by timestamp, which the TreeMap keeps in ascending
		// order. Column 0 is the formatted time and column i+1 holds series i, with 0 where that
		// series has no point at that time. Example: Used with (t1,100),(t2,120) and Available
		// with (t2,500) give [t1,100,0] and [t2,120,500].
		Map<Date, Object[]> colData = new TreeMap<Date, Object[]>( ( date1, date2 ) -> {
			return date1.compareTo( date2 ); 
		});
	
		int seriesCount = col.size();
		int rowsize = seriesCount + 1;
		try {
			for(int i=0; i<seriesCount; i++) {
				Series<Date,Long> ts = col.get(i);
				for (Data dataItem: FXCollections.<Data<Date,Long>>unmodifiableObservableList(ts.getData())) {
					Object periodVal = dataItem.getXValue();   
					try {
						// String x values are parsed with DATE_DISPLAY; a value that fails to
						// parse is logged and skipped.
						Date period = periodVal instanceof Date ? (Date)periodVal : DATE_DISPLAY.parse((String) periodVal);
						Object[] row = colData.get(period);
						if (row == null) {
							row = new Object[rowsize];
							for (int j=1; j < rowsize; j++) {
								row[j] = 0;
							}
							colData.put(period, row);
						}
						// Rows are keyed by the full Date, so two pings that format to the same
						// second still give two rows.
						row[0] = TIME_DISPLAY.format(period);
						row[i+1] = ((Number)dataItem.getYValue()).longValue();			
						
					} catch(ParseException pe) {
						LOG.error(pe);
					}
				}
			}
		} catch (NoSuchElementException nse) {
			// If iteration throws NoSuchElementException, the rows gathered so far are returned.
			LOG.warn(nse);
		}
		// Rows come out in date order; an empty input gives an empty array.
		return colData.values().<Object[]> toArray(new Object[colData.size()][rowsize]);
	}
	
	//Time series --> rows of day and one value per series, ordered by date
	private static Object[][] timeSeriesToTabular(ObservableList<XYChart.Series<Date, Integer>> col) {
		
		// Performs the same merge as timeSeriesToLongTabular, but keyed by day, with int values
		// and a yyyy/MM/dd day column. Bar categories in MM/dd/yy form are parsed back to dates
		// first.
		Map<Date, Object[]> colData = new TreeMap<Date, Object[]>( ( date1, date2 ) -> {
			return date1.compareTo( date2 ); 
		});
	
		int seriesCount = col.size();
		int rowsize = seriesCount + 1;
		try {
			for(int i=0; i<seriesCount; i++) {
				Series<Date,Integer> ts = col.get(i);
				for (Data dataItem: FXCollections.<Data<Date,Integer>>unmodifiableObservableList(ts.getData())) {
					Object periodVal = dataItem.getXValue();   
					try {
						Date period = periodVal instanceof Date ? (Date)periodVal : DATE_DISPLAY.parse((String) periodVal);
						Object[] row = colData.get(period);
						if (row == null) {
							row = new Object[rowsize];
							for (int j=1; j < rowsize; j++) {
								row[j] = 0;
							}
							colData.put(period, row);
						}
						row[0] = TABULAR_DATE_DISPLAY.format(period);
						row[i+1] = ((Number)dataItem.getYValue()).intValue();			
						
					} catch(ParseException pe) {
						LOG.error(pe);
					}
				}
			}
		} catch (NoSuchElementException nse) {
			LOG.warn(nse);
		}
		return colData.values().<Object[]> toArray(new Object[colData.size()][rowsize]);
	}
	
	/**
	 * Produces one [name, int value] row per slice, in slice order; an empty pie gives an empty
	 * array.
	 */
	private static Object[][] pieToTabular(ObservableList<PieChart.Data> pie) {
		int size = pie.size();
		Object[][] retval = new Object[size][2];
		int i = 0;
		for (PieChart.Data entry: pie) {
			retval[i][0] = entry.getName();
			retval[i++][1] = (int) entry.getPieValue();
		}
		return retval;
	}
	
	
	/**
	 * Builds the bar chart input: one series per pair, with x values formatted by DATE_DISPLAY so
	 * that the category axis lists days. Point order follows each map's iteration order.
	 */
	private static ObservableList<XYChart.Series<String, Integer>> mapToTimeSeries(List<Pair<String,Map<Date, Integer>>> list) {
		List<XYChart.Series<String, Integer>> data = new ArrayList<XYChart.Series<String, Integer>>();
		for (Pair<String,Map<Date, Integer>> p : list ) {		
			String name = p.getKey();
			Map<Date, Integer> timeseries = p.getValue();
			Series<String, Integer> chartSeries = new XYChart.Series<String, Integer>();
			chartSeries.setName(name);
			for(Entry<Date, Integer> series : timeseries.entrySet()) { 
				chartSeries.getData().add(new XYChart.Data(DATE_DISPLAY.format((series.getKey())), series.getValue()));
			}
			data.add(chartSeries);
		}
		return FXCollections.observableArrayList(data);
	}
	
	/**
	 * Builds the line chart input: one series per map key with Date x values. Series order follows
	 * the outer map's iteration order.
	 */
	private static ObservableList<XYChart.Series<Date, Integer>> mapToTimeSeries(Map<String, Map<Date, Integer>> map) {
		List<XYChart.Series<Date, Integer>> data = new ArrayList<XYChart.Series<Date, Integer>>();
		for (Entry<String, Map<Date, Integer>> entry : map.entrySet() ) {		
			String name = entry.getKey();
			XYChart.Series<Date, Integer> chartSeries = new XYChart.Series<Date, Integer>();
			chartSeries.setName(name);
			for(Entry<Date, Integer> series : entry.getValue().entrySet()) {
				chartSeries.getData().add(new XYChart.Data(series.getKey(), series.getValue()));
			}
			data.add(chartSeries);
		}
		return FXCollections.observableArrayList(data);
	}
	
	/**
	 * Splits on underscores, keeps each part's first character, lowercases the rest and joins the
	 * parts with spaces: FRONT_PAGE_VIEWS gives "Front Page Views". An empty part, as from a
	 * doubled underscore, makes substring throw.
	 */
	public static String getDisplayName(String enumName) {
		StringBuilder displayName = new StringBuilder();
		int count = 0;
		for(String part : enumName.split("_")) {
			if(count++ > 0)
				displayName.append(" ");
			displayName.append(part.substring(0, 1));
			displayName.append(part.substring(1).toLowerCase());
		}
		return displayName.toString();
	} 
	/**
	 * Removes underscores and lowercases: MAX_USERS gives "maxusers".
	 */
	public static String getXMLName(String enumName) {
			return enumName.replace("_", "").toLowerCase();
	}

	/**
	 * A model class that provides a common way of describing 
	 * which type of metric data is shown in tables, charts, etc. It is 
	 * used as the key for data structures that were generated ahead of time, 
	 * for better performance when rendering graphical or tabular displays.
	 * 
	 * @param metrics The enum or enums that describe the metric set. All of 
	 * the enum values are expected to be of the same type.
	 */
	public static class View {
		/**
		 * Sorted in the constructor and stored without copying, so the caller's array is sorted
		 * too and getMetrics returns that same array.
		 */
		private Enum[] metrics;

		public View(Enum[] metrics) {
			// Sorting by ordinal makes [SITES, PAGES] and [PAGES, SITES] one cache key. Mixing
			// enum types throws ClassCastException here.
			Arrays.sort(metrics);
			this.metrics = metrics;
		}

		public Enum[] getMetrics() {
			return metrics;
		}
		
		/**
		 * The type of the first metric; an empty array throws here.
		 */
		public Class getType() {
			return metrics[0].getDeclaringClass();
		}
		
		/**
		 * An element-wise hash, consistent with the element-wise equals below.
		 */
		@Override
		public int hashCode() {
			return Arrays.hashCode(metrics);
		}

		@Override
		public boolean equals(Object o) {
			// True only when the lengths match and every position holds the same constant. Two
			// empty Views compare unequal, because the loop never sets the result.
			boolean retval = false;
			if (o instanceof View) {
				View mv = (View) o;
				Enum[] om = mv.getMetrics();
				if (om.length == metrics.length) {
					for (int i = 0; i < om.length; i++) {
						if (om[i] == metrics[i]) {
							if (i + 1 == om.length)
								retval = true;
						} else
							break;
					}
				}
			}
			return retval;
		}
	}

	@Override
	public void setFrame(SimpleInternalFrame frame) {
		this.frame = frame;
	}
	
	/**
	 * Both subtitle helpers do nothing until setFrame has been called.
	 */
	private void clearSubtitle() {
		if (frame != null) {
			frame.clearSubtitle();
		}
	}
	private void setSubtitle(String subtitle) {
		if (frame != null) {
			frame.setSubtitle(subtitle);
		}
	}
	
	/**
	 * Returns the title of the chart on screen with newlines turned into ": ", e.g. "Sites\nA, B"
	 * gives "Sites: A, B". An empty pane gives "".
	 */
	public String getTitle () {
		String retval = "";
		if(stackPane.getChildren().size() > 0) {
			Chart c = (Chart) stackPane.getChildren().get(0);
			retval = c.getTitle();
			retval = retval.replaceAll("\n", ": ");
		}
		return retval;
	}
}
