package com.lannobex.portalspy.stubs.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.milalix.framework.IndependentFrame;
import org.swixml.ConverterLibrary;
import org.swixml.SwingTagLibrary;

import com.epicentric.metrics.agent.MetricsAgent;
import com.lannobex.portalspy.browser.PortalConnection;
import com.lannobex.portalspy.browser.PortalConnectionWorker;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.framework.Launcher;
import com.lannobex.portalspy.metrics.ClusterMetricConverter;
import com.lannobex.portalspy.metrics.LazyMetricsTreeType;
import com.lannobex.portalspy.metrics.MetricsModel;
import com.lannobex.portalspy.metrics.MetricsTree;
import com.lannobex.portalspy.metrics.MetricsTreeNode;
import com.lannobex.portalspy.metrics.MetricsTreeType;
import com.lannobex.portalspy.metrics.MetricsViewerFX;
import com.lannobex.portalspy.metrics.MetricsViewerFX.ClusterMetric;
import com.lannobex.portalspy.metrics.PortletMetricConverter;
import com.lannobex.portalspy.milalix.Events;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.tree.TreeType;

/**
 * The metrics screen against the stand-in portal host: the metrics tree (its XML, lazy nodes loading the adapter's
 * report), the JavaFX viewer's charts, CSV/PNG export, and the metrics settings, all through the client's classes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalMetricsTest {

    private static PortalHost host;
    private static PortalInstanceResource portal;
    private static MetricsTree tree;
    private static MetricsViewerFX viewer;
    private static JFrame window;

    @BeforeClass
    public static void startHostAndScreen() throws Exception {
        // what init.xml registers for metricstree.xml; the main frame only lends its XML engine
        ConverterLibrary.getInstance().register(ClusterMetric.class, new ClusterMetricConverter());
        ConverterLibrary.getInstance().register(MetricsViewerFX.PortletMetric.class, new PortletMetricConverter());
        // (after the converters: the tag's setters are those with a converter)
        SwingTagLibrary.getInstance().registerTag("MetricsTreeNode", MetricsTreeNode.class);
        IndependentFrame main = new IndependentFrame(null, null);
        main.render(new org.jdom.Document(new org.jdom.Element("frame")));
        Launcher.setMainFrame(main);
        // the client's folder (the client's launcher makes it), without adapter CARs of an earlier build
        File adapters = new File(System.getProperty("user.home"), ".siterise/adapter");
        adapters.mkdirs();
        for (File car : adapters.listFiles()) {
            car.delete();
        }
        host = new PortalHost(0, Files.createTempDirectory("metricshost").toFile(), "admin", "secret");
        onEdt(() -> {
            tree = new MetricsTree();
            viewer = new MetricsViewerFX();
            window = new JFrame("metrics");
            window.add(viewer);
            window.setSize(640, 480);
            window.setVisible(true);
            Launcher.getMainFrame().getActualContext().setWidget("metricsViewer", viewer);
            return null;
        });
        portal = new PortalInstanceResource("Metrics portal", host.getURL(), "admin", "secret", null, null, false);
        portal.save(false); // in the library, as the wizard leaves it
        PortalConnectionWorker worker = new PortalConnectionWorker(portal, new JProgressBar());
        worker.execute();
        PortalConnection connection = worker.get(60, TimeUnit.SECONDS);
        // usage made by requests: the administrator views the Intranet (the client's View: its display URL) and its
        // News page; a guest the News page
        String news = host.getURL() + "/site/intranet/menuitem.page-news-item/";
        for (String url : new String[] { connection.getDisplayURL() + "?uid=site-intranet&mode=1", news }) {
            try (CloseableHttpResponse resp = connection.getHttpClient().execute(new HttpGet(url))) {
                assertEquals(200, resp.getStatusLine().getStatusCode());
            }
        }
        try (CloseableHttpClient guest = HttpClients.createDefault(); CloseableHttpResponse resp = guest.execute(new HttpGet(news))) {
            assertEquals(200, resp.getStatusLine().getStatusCode());
        }
    }

    @AfterClass
    public static void stopHost() throws Exception {
        portal.close();
        portal.delete();
        window.dispose();
        host.stop();
    }

    @Test
    public void a_clusterUsageLoadsTheReportIntoTheModelAndTheChart() throws Exception {
        // the portal's cluster node: Memory Usage (the instance under it), then the lazy Cluster Usage node
        waitFor(() -> onEdt(() -> ((TreeType) tree.getModel().getRoot()).getChildCount() > 0));
        LazyMetricsTreeType usage = onEdt(() -> {
            TreeType cluster = (TreeType) ((TreeType) tree.getModel().getRoot()).getChildAt(0);
            assertEquals(portal.getServerID(), ((MetricsTreeType) cluster.getChildAt(0).getChildAt(0)).getServerID());
            LazyMetricsTreeType lazy = (LazyMetricsTreeType) cluster.getChildAt(1);
            tree.expandPath(new TreePath(lazy.getPath()));
            return lazy;
        });
        waitFor(() -> onEdt(() -> usage.isLoaded() && tree.getSelectionCount() == 3));

        MetricsModel model = waitFor(() -> onEdt(viewer::getCurrentModel));
        assertTrue(model.isMetricsEnabled());
        assertEquals("{portlet-forecast=2, portlet-lobby-clock=1}", new java.util.TreeMap<>(model.getPortletHitSumsData()).toString());
        Map<String, Map<Date, Integer>> users = model.getClusterMetricData(ClusterMetric.UNIQUE_USERS, ClusterMetric.TOTAL_PAGE_VIEWS);
        assertEquals("[2]", users.get("Unique Users").values().toString());
        assertEquals("[3]", users.get("Total Page Views").values().toString());

        // the selected metrics (Unique Users, Registered Users, Total Page Views) as the line chart's series
        List<String> series = waitFor(() -> onFx(() -> {
            LineChart<?, ?> chart = (LineChart<?, ?>) ((javafx.scene.Parent) viewer.getNode()).getChildrenUnmodifiable().get(0);
            List<String> names = new ArrayList<>();
            for (XYChart.Series<?, ?> s : chart.getData()) {
                names.add(s.getName() + "=" + s.getData().get(0).getYValue());
            }
            java.util.Collections.sort(names);
            return names.size() == 3 ? names : null;
        }));
        assertEquals("[Registered Users=0, Total Page Views=3, Unique Users=2]", series.toString());
    }

    @Test
    public void b_exportTheTableAsCsvAndTheChartAsPng() throws Exception {
        File csv = newest("report", ".csv", () -> Events.excelExport(viewer));
        List<String> rows = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals(rows.toString(), 2, rows.size());
        assertEquals("Day,Unique Users,Registered Users,Total Page Views", rows.get(0).replace("\"", ""));
        assertTrue(rows.get(1), rows.get(1).replace("\"", "").matches("\\d{4}/\\d\\d/\\d\\d,2,0,3"));

        File png = newest("chart", ".png", () -> Events.chartExport(viewer));
        BufferedImage image = ImageIO.read(png);
        assertNotNull("a PNG", image);
        assertEquals(viewer.getWidth(), image.getWidth());
        assertTrue(image.getHeight() > 100);
    }

    @Test
    public void b_portletViewsTableAsTheBarChartShowsIt() throws Exception {
        // Portlet Usage › Views: the table (and its CSV) from the bar chart's series, whose values the chart sets as Doubles
        onEdt(() -> {
            TreeType usage = (TreeType) ((TreeType) tree.getModel().getRoot()).getChildAt(0).getChildAt(2);
            tree.setSelectionPath(new TreePath(((TreeType) usage.getChildAt(4)).getPath()));
            return null;
        });
        waitFor(() -> onFx(() -> ((javafx.scene.Parent) viewer.getNode()).getChildrenUnmodifiable().get(0) instanceof BarChart));
        List<String> rows = Files.readAllLines(newest("report", ".csv", () -> Events.excelExport(viewer)).toPath(), StandardCharsets.UTF_8);
        assertEquals(rows.toString(), 2, rows.size());
        assertEquals("Day,Lobby clock,Forecast", rows.get(0).replace("\"", ""));
        assertTrue(rows.get(1), rows.get(1).replace("\"", "").matches("\\d{4}/\\d\\d/\\d\\d,1,2"));
    }

    @Test
    public void c_disableEnableMetricsAndSetPersistence() throws Exception {
        String cluster = portal.getClusterID();
        MetricsAgent agent = MetricsAgent.getInstance();
        onEdt(() -> {
            Events.setMetricsEnabled(false, cluster);
            return null;
        });
        waitFor(() -> agent.isMetricsEnabled() ? null : true);
        waitFor(() -> viewer.getModels().get(cluster).isMetricsEnabled() ? null : true); // what the settings show
        onEdt(() -> {
            Events.setMetricsEnabled(true, cluster);
            return null;
        });
        waitFor(() -> agent.isMetricsEnabled() ? true : null);
        waitFor(() -> viewer.getModels().get(cluster).isMetricsEnabled() ? true : null);

        MetricsModel model = viewer.getCurrentModel();
        Date saved = new Date();
        onEdt(() -> {
            Events.setMetricsPersistence(600, 50, model, cluster);
            return null;
        });
        waitFor(() -> model.getPersistenceInterval() == 600 ? true : null);
        assertEquals(50, model.getPersistenceThreshold());
        // as the client loads it again: since its last load (today, the current report only)
        MetricsModel reloaded = new MetricsModel(cluster, portal.getAdapter().getMetricsReportSince(saved));
        assertEquals(600, reloaded.getPersistenceInterval());
        assertEquals(50, reloaded.getPersistenceThreshold());
        assertTrue(reloaded.isMetricsEnabled());
        assertEquals("the day's usage counts kept", "[3]",
                reloaded.getClusterMetricData(ClusterMetric.TOTAL_PAGE_VIEWS).get("Total Page Views").values().toString());
    }

    /** A report cut short is refused, not taken for an empty one with metrics on. */
    @Test(expected = IllegalArgumentException.class)
    public void unreadableReportIsRefused() {
        new MetricsModel(portal.getClusterID(), "<report metricsEnabled=\"true\"");
    }

    /** the file an export wrote (a new name in the client's temp folder) */
    private static File newest(String prefix, String suffix, Runnable export) throws Exception {
        List<String> before = names(prefix, suffix);
        onEdt(() -> {
            export.run();
            return null;
        });
        List<String> after = names(prefix, suffix);
        after.removeAll(before);
        assertEquals(after.toString(), 1, after.size());
        return new File(DirUtils.getTempDir(), after.get(0));
    }

    private static List<String> names(String prefix, String suffix) {
        List<String> names = new ArrayList<>();
        for (String name : DirUtils.getTempDir().list()) {
            if (name.startsWith(prefix) && name.endsWith(suffix)) {
                names.add(name);
            }
        }
        return names;
    }

    private static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static <T> T onFx(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /** polls until the call answers non-null/true (30 s) */
    private static <T> T waitFor(Callable<T> c) throws Exception {
        for (int i = 0; i < 300; i++) {
            T t = c.call();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
