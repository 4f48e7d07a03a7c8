package com.lannobex.portalspy.stubs.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.milalix.widget.FadeLabel;

import com.epicentric.common.Installation;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.DescriptorID;
import com.epicentric.uid.internal.UIDRegistry;
import com.lannobex.portalspy.adapter.shared.copied.PortalAdapter;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.browser.BrowserConnection;
import com.lannobex.portalspy.browser.Connection.AdapterStatus;
import com.lannobex.portalspy.browser.PortalConnection;
import com.lannobex.portalspy.browser.PortalConnectionWorker;
import com.lannobex.portalspy.car.Car;
import com.lannobex.portalspy.milalix.Events;
import com.lannobex.portalspy.resource.BasicAuthResource;
import com.lannobex.portalspy.resource.PortalClusterResource;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalRecordedResource;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.SSOResource;
import com.lannobex.portalspy.tree.DependencyTree;
import com.lannobex.portalspy.tree.DependencyTreeType;
import com.lannobex.portalspy.tree.LazyLoadTreeType;
import com.lannobex.portalspy.tree.TreeType;
import com.lannobex.portalspy.xfer.TransferSupport;

/**
 * The client's portal jobs end to end against the stand-in portal host: the client's own classes (as the screens call them)
 * → HTTP → the adapter the client installed → the in-memory portal. One host for all tests; the first one connects.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalHostTest {

    private static PortalHost host;
    private static PortalInstanceResource portal;
    private static PortalConnection connection;
    /** a second host in its own VM, and its folder */
    private static Process second;
    private static File secondDir;

    @BeforeClass
    public static void startHost() throws Exception {
        // the client's folder (the client's launcher makes it), without adapter CARs of an earlier build
        File adapters = new File(System.getProperty("user.home"), ".siterise/adapter");
        adapters.mkdirs();
        for (File car : adapters.listFiles()) {
            car.delete();
        }
        host = new PortalHost(0, Files.createTempDirectory("portalhost").toFile(), "admin", "secret");
        secondDir = Files.createTempDirectory("portalhost2").toFile();
        portal = new PortalInstanceResource("Small portal", host.getURL(), "admin", "secret", null, null, false);
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.stop();
        if (second != null) {
            second.destroy();
        }
    }

    @Test
    public void a_connectInstallsTheAdapterThenPingAnswersItsVersion() throws Exception {
        assertTrue("no adapter yet", !new File(host.getWebapp(), "portalspy/webservice.jsp").exists());
        PortalConnectionWorker worker = new PortalConnectionWorker(portal, new JProgressBar());
        worker.execute();
        connection = worker.get(60, TimeUnit.SECONDS);

        assertEquals(AdapterStatus.UPTODATE, connection.adapterUpToDate());
        assertTrue(connection.ping());
        assertEquals("system administrator", 1, connection.getAuthCode());
        assertEquals(Installation.getSerialNumber(), portal.getServerID());
    }

    @Test
    public void b_browseAssetsDependenciesAndServerDetails() throws Exception {
        PortalAdapter adapter = portal.getAdapter();
        assertEquals("[Extranet, Intranet]", titles(adapter.getAssetInfoForType("Sites")).toString());
        assertEquals("[Home, News, Partners]", titles(adapter.getAssetInfoForType("Pages")).toString());
        assertEquals("[Clock, Weather]", titles(adapter.getAssetInfoForType("portlets")).toString());
        assertTrue(titles(adapter.getDependencyInfo("site-intranet", true)).toString(),
                titles(adapter.getDependencyInfo("site-intranet", true)).toString().contains("Home"));
        // the Dependencies tab: the sites and the server defaults with the system default theme; the Navigation node
        AssetInfo defaults = find(adapter.getDependencyInfo(), "Server Defaults");
        assertEquals("theme-corporate", find(defaults.getChildren(), "Corporate").getUID());
        // expanding Server Defaults (no UID) asks the adapter for its defaults; its Secondary Pages (no UID) hold theirs
        assertEquals("[Corporate, Secondary Pages, Two columns]", titles(expand(defaults)).toString());
        assertEquals(Collections.emptyList(), expand(find(defaults.getChildren(), "Secondary Pages")));
        // a page and a theme come with their portlets and styles (Home's load; Server Defaults): a first expand shows those
        TreeType site = new TreeType("Intranet", "Sites");
        site.setProperty(DependencyTreeType.SITE_UID, "site-intranet");
        String home = find(adapter.getDependencyInfo("site-intranet", false), "Home").getUID();
        new DependencyTree() {{
            for (Object asset : adapter.getDependencyInfo("site-intranet", home, false)) {
                addServerSubTree(site, asset, portal, false);
            }
            addServerSubTree(site, defaults, portal, false);
        }};
        assertEquals("Intranet [Home [Lobby clock], Server Defaults [Corporate [Look [Blue]], Two columns, Secondary Pages]]",
                shown(site));
        assertTrue(adapter.getAssetInfo().containsKey("navblocks"));
        assertEquals("[Extranet, Intranet]", titles(adapter.getAssetInfoForType("navblocks")).toString());
        Map installation = (Map) adapter.getServerInfo().get("installation");
        assertEquals(Installation.getSerialNumber(), installation.get("PortalSerialNumber"));
    }

    @Test
    public void c_configCategoriesAsPropertiesText() throws Exception {
        PortalAdapter adapter = portal.getAdapter();
        List categories = adapter.getAssetInfoForType("ServerConfig");
        assertEquals("[Portal]", titles(categories).toString());
        Properties cache = new Properties();
        cache.load(new StringReader(adapter.getPropertiesSetAsText("portal.cache")));
        assertEquals("500", cache.getProperty("cache.size.Value"));
        assertEquals("integer", cache.getProperty("cache.size.DataType"));
    }

    @Test
    public void d_editAndSaveTextFiles() throws Exception {
        PortalAdapter adapter = portal.getAdapter();
        String jsp = "%webapp.portal%/templates/tmpl-look/style-blue/style.jsp";
        long before = adapter.getChecksums(new String[] { jsp })[0];
        String text = adapter.getTextFile(jsp);
        adapter.setTextFile(jsp, text.replace("blue", "navy"));
        assertTrue(adapter.getTextFile(jsp).contains("class=\"navy\""));
        assertTrue(before != adapter.getChecksums(new String[] { jsp })[0]);

        long propsBefore = adapter.getPropertiesSetChecksums(new String[] { "portal.cache" })[0];
        String props = adapter.getPropertiesSetAsText("portal.cache");
        adapter.setPropertiesSetFromText("portal.cache", props.replace("cache.size.Value=500", "cache.size.Value=800")
                .replace("cache.ttl.Value=60", "cache.ttl.Value=90"));
        Properties saved = new Properties();
        saved.load(new StringReader(adapter.getPropertiesSetAsText("portal.cache")));
        assertEquals("800", saved.getProperty("cache.size.Value"));
        assertEquals("read-only property unchanged", "60", saved.getProperty("cache.ttl.Value"));
        assertTrue(propsBefore != adapter.getPropertiesSetChecksums(new String[] { "portal.cache" })[0]);
    }

    @Test
    public void e_exportComponentsToACarThenImportTheCar() throws Exception {
        PortalAdapter adapter = portal.getAdapter();
        portal.save(false); // in the library: the transfer finds the portal's adapter by the resource
        TransferSupport xfer = new TransferSupport(new JProgressBar());
        // what the trees offer to export (pages are not exportable there)
        List<File> cars = stage(xfer, find(adapter.getAssetInfoForType("styles"), "Blue"),
                find(adapter.getDependencyInfo("site-intranet", true), "Forecast"));
        assertEquals(1, cars.size());
        List<String> entries = new ArrayList<String>();
        try (ZipFile car = new ZipFile(cars.get(0))) {
            for (ZipEntry entry : Collections.list(car.entries())) {
                entries.add(entry.getName());
            }
        }
        Collections.sort(entries);
        assertEquals("[portlet-forecast.car, style-blue.car]", entries.toString());
        // the bundle opens as the client's CAR (as a CAR resource or in the library): its components with their titles
        List<String> children = new ArrayList<String>();
        for (Car child : new Car(cars.get(0)).getChildCars()) {
            children.add(child.getType() + " " + child.getTitle() + " " + child.getCarDescriptor().getUID());
        }
        assertEquals("[Portlet Forecast portlet-forecast, Styles Blue style-blue]", children.toString());

        // a portal without them (the same in-memory portal, the objects removed), then the CAR transferred to it
        UIDRegistry.getInstance().unregisterUID("style-blue");
        UIDRegistry.getInstance().unregisterUID("portlet-forecast");
        assertNull(find(adapter.getAssetInfoForType("styles"), "Blue"));
        assertNull(find(adapter.getDependencyInfo("site-intranet", true), "Forecast"));
        xfer.transfer(cars, true, portal, null);
        assertEquals("blue look", find(adapter.getAssetInfoForType("styles"), "Blue").getDesc());
        AssetInfo forecast = find(adapter.getDependencyInfo("site-intranet", true), "Forecast");
        assertEquals("portlet-forecast", forecast.getUID());
        assertEquals("JSR Portlet Instance", forecast.getType());
    }

    @Test
    public void f_metricsLogsLogLevelCacheDiagnosticsAndConsoleLinks() throws Exception {
        PortalAdapter adapter = portal.getAdapter();
        adapter.setLogLevel(5);
        assertEquals(5, adapter.getLogLevel());
        adapter.resetCache();
        String log = adapter.getLogPage(1, 100);
        assertTrue(log, log.contains("Adapter"));
        String report = adapter.getMetricsReport();
        assertTrue(report, report.contains("<"));
        String diag = adapter.diag("getAssetInfo");
        assertTrue(diag, diag.startsWith("getAssetInfo returned "));

        HttpGet link = new HttpGet(connection.getDisplayURL() + "?uid=site-intranet&mode=1");
        link.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());
        try (CloseableHttpResponse resp = connection.getHttpClient().execute(link)) {
            assertEquals(302, resp.getStatusLine().getStatusCode());
            String to = resp.getFirstHeader("Location").getValue();
            assertTrue("the site's view (mode 1): " + to, to.endsWith("/portal/site/intranet/"));
        }
    }

    @Test
    public void g_aClusterOfTwoInstances() throws Exception {
        PortalInstanceResource node2 = new PortalInstanceResource("Small portal, node 2", "http://localhost:"
                + host.addPort(0, false) + PortalHost.CONTEXT, "admin", "secret", null, null, false);
        connect(node2);
        node2.save(false);
        String cluster = portal.getClusterID();
        assertEquals(cluster, node2.getClusterID());
        assertEquals(2, ResourceManager.getInstance().listOpenInstancesByCluster(cluster).size());
        PortalClusterResource both = portal.getClusterResource();
        assertTrue(both.getAdapter().getMetricsReport().contains("<"));

        node2.close();
        assertEquals(1, ResourceManager.getInstance().listOpenInstancesByCluster(cluster).size());
        assertTrue("open while a node is", both.isOpen());
        node2.delete();
    }

    @Test
    public void h_ssoFormLogin() throws Exception {
        SSOResource form = new SSOResource("Portal login form", host.getURL() + "/console/", "login_form", "username",
                "password", true, true, null);
        form.save(false);
        PortalInstanceResource viaForm = new PortalInstanceResource("Small portal (SSO)", host.getURL(), "admin", "secret",
                null, form.getUID(), false);
        assertEquals(1, connect(viaForm).getAuthCode());
        assertEquals("[Extranet, Intranet]", titles(viaForm.getAdapter().getAssetInfoForType("Sites")).toString());
        viaForm.close();
        form.delete();
    }

    @Test
    public void i_basicAuthentication() throws Exception {
        String url = "http://localhost:" + host.addPort(0, true) + PortalHost.CONTEXT;
        PortalInstanceResource viaBasic = new PortalInstanceResource("Small portal (basic)", url, "admin", "secret", null,
                BasicAuthResource.UID, false);
        assertEquals(1, connect(viaBasic).getAuthCode());
        assertEquals("[Extranet, Intranet]", titles(viaBasic.getAdapter().getAssetInfoForType("Sites")).toString());
        viaBasic.close();
        try {
            connect(new PortalInstanceResource("wrong password", url, "admin", "guess", null, BasicAuthResource.UID, false));
            fail("connected with a wrong password");
        } catch (ExecutionException e) {
            // refused: the portal's pages answer 401
        }
    }

    @Test
    public void j_recordedLoginReplayedInTheBuiltInBrowser() throws Exception {
        // a login as the built-in browser records it: the pages visited, the form posted
        PortalRecordedResource recorded = new PortalRecordedResource();
        recorded.getHistory().add(host.getURL() + "/console/");
        recorded.getHistory().add(host.getURL() + "/console/login");
        Map<String, String> form = new HashMap<String, String>();
        form.put("username", "admin");
        form.put("password", "secret");
        recorded.getPostData().put(1, form);
        recorded.save(false);
        assertEquals("the portal of the last page", host.getURL(), recorded.getPortalURL());

        BrowserConnection replayed = (BrowserConnection) connect(recorded);
        assertEquals("the replayed session is the administrator's", "1",
                replayed.getBrowser().loadURLAndWait(replayed.getWebServiceURL() + "?authcheck=true").getInnerText());
        assertEquals("[Extranet, Intranet]", titles(recorded.getAdapter().getAssetInfoForType("Sites")).toString());
        recorded.close();
        recorded.delete();
    }

    @Test
    public void k_wizardTestButtonTellsWhetherTheLoginWentThrough() throws Exception {
        // the registration wizard's testPortal(): Events.testConnection with the wizard's fields, its status label
        String basicURL = "http://localhost:" + host.addPort(0, true) + PortalHost.CONTEXT;
        assertEquals("Connection failed!", testButton(basicURL, "guess", new BasicAuthResource()));
        assertEquals("Connected!", testButton(basicURL, "secret", new BasicAuthResource()));
        assertEquals("Connection failed!", testButton(host.getURL(), "guess", null));
        assertEquals("Connected!", testButton(host.getURL(), "secret", null));
    }

    private static String testButton(String url, String password, SSOResource sso) throws Exception {
        FadeLabel status = new FadeLabel();
        SwingUtilities.invokeAndWait(() -> Events.testConnection(url, "admin", password, status, false, null, sso != null, sso));
        return settled(status);
    }

    /** a Test button's status once it no longer says "Connecting..." (30 s at most) */
    public static String settled(FadeLabel status) throws Exception {
        String[] text = new String[1];
        for (int i = 0; i < 300; i++) {
            SwingUtilities.invokeAndWait(() -> text[0] = status.getText());
            if (!"Connecting...".equals(text[0])) {
                break;
            }
            Thread.sleep(100);
        }
        return text[0];
    }

    @Test
    public void l_anOlderAdapterIsUpdatedOnConnect() throws Exception {
        // the installed adapter as an earlier client left it: its adapter.version, as its VersionInfo read it
        File version = new File(host.getWebapp(), "WEB-INF/classes/com/lannobex/portalspy/adapter/adapter.version");
        Files.write(version.toPath(), "91.21\n".getBytes());
        Field loader = PortalHost.class.getDeclaredField("adapterLoader");
        loader.setAccessible(true);
        Field ver = ((ClassLoader) loader.get(host)).loadClass("com.lannobex.portalspy.adapter.shared.static015.VersionInfo")
                .getDeclaredField("version");
        ver.setAccessible(true);
        ver.set(null, 91.21);
        assertEquals(AdapterStatus.OUTOFDATE, connection.adapterUpToDate());

        // connect: out-of-date, the update CAR uploaded to the adapter and deployed
        PortalInstanceResource older = new PortalInstanceResource("Small portal (older adapter)", host.getURL(), "admin",
                "secret", null, null, false);
        assertEquals(AdapterStatus.UPTODATE, connect(older).adapterUpToDate());
        assertEquals("91.22", new String(Files.readAllBytes(version.toPath())).trim());
        older.close();
    }

    @Test
    public void m_theAdaptersConsolePageRemovesItThenConnectInstallsItAgain() throws Exception {
        File metricsMap = new File(host.getWebapp().getParentFile(), "system/vignette_metrics_map.xml");
        assertTrue("the adapter's metrics map", new String(Files.readAllBytes(metricsMap.toPath())).contains("portalspy"));
        try (CloseableHttpClient browser = HttpClients.createDefault()) {
            HttpPost login = new HttpPost(host.getURL() + "/console/login");
            login.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("username", "admin"),
                    new BasicNameValuePair("password", "secret"))));
            EntityUtils.consume(browser.execute(login).getEntity());
            String console = get(browser, host.getURL() + "/console/");
            assertTrue("the console menu's item: " + console, console.contains("/console/c_id.c_portalspyadapter/d_id.d_portalspy/"));
            String frame = get(browser, host.getURL() + "/console/c_id.c_portalspyadapter/d_id.d_portalspy/");
            String page = get(browser, "http://localhost:" + host.getPort() + frame.replaceAll("(?s).*src=\"([^\"]*)\".*", "$1"));
            assertTrue(page, page.contains("value=\"Delete Adapter\""));
            HttpPost remove = new HttpPost("http://localhost:" + host.getPort() + page.replaceAll("(?s).*action=\"([^\"]*)\".*", "$1"));
            try (CloseableHttpResponse resp = browser.execute(remove)) {
                assertTrue("back to the server console", resp.getFirstHeader("Location").getValue().endsWith("/portal/console/"));
            }
            assertTrue(!get(browser, host.getURL() + "/console/").contains("c_portalspyadapter"));
        }
        assertEquals("<metrics-map>\n  <namespace name=\"db\"/>\n</metrics-map>\n", new String(Files.readAllBytes(metricsMap.toPath())));
        assertTrue(ComponentDeploymentManager.getInstance().getMatchingComponentArchives(new DescriptorID("Admin Component",
                "c_portalspyadapter")).isEmpty());
        assertTrue("adapter removed", !new File(host.getWebapp(), "portalspy/webservice.jsp").exists());

        PortalInstanceResource again = new PortalInstanceResource("Small portal (again)", host.getURL(), "admin", "secret", null,
                null, false);
        assertEquals(AdapterStatus.UPTODATE, connect(again).adapterUpToDate());
        assertTrue("installed again", new File(host.getWebapp(), "portalspy/webservice.jsp").exists());
        again.close();
    }

    @Test
    public void n_aSiteAThemeAndATemplateExportedFromOneHostImportIntoASecondHost() throws Exception {
        PortalAdapter adapter = portal.getAdapter();
        TransferSupport xfer = new TransferSupport(new JProgressBar());
        List<File> cars = stage(xfer, find(adapter.getAssetInfoForType("Sites"), "Extranet"),
                find(adapter.getAssetInfoForType("styles"), "Look"), find(adapter.getAssetInfoForType("Themes"), "Corporate"));
        List<String> children = new ArrayList<String>();
        for (Car child : new Car(cars.get(0)).getChildCars()) {
            children.add(child.getType() + " " + child.getTitle() + " " + child.getCarDescriptor().getUID());
        }
        Collections.sort(children);
        assertEquals("[Sites Extranet site-extranet, Templates Look tmpl-look, Themes Corporate theme-corporate]",
                children.toString());

        // a second host, without them (the hosts of a test run share the in-memory portal: the objects removed)
        PortalHost hostB = new PortalHost(0, Files.createTempDirectory("portalhost").toFile(), "admin", "secret");
        PortalInstanceResource portalB = new PortalInstanceResource("Small portal B", hostB.getURL(), "admin", "secret", null,
                null, false);
        try {
            connect(portalB);
            portalB.save(false);
            for (String uid : new String[] { "site-extranet", "tmpl-look", "theme-corporate" }) {
                UIDRegistry.getInstance().unregisterUID(uid);
            }
            assertNull(find(portalB.getAdapter().getAssetInfoForType("Sites"), "Extranet"));
            xfer.transfer(cars, true, portalB, null);
            assertEquals("for partners", find(portalB.getAdapter().getAssetInfoForType("Sites"), "Extranet").getDesc());
            // the system default theme: its template with the style it chooses
            AssetInfo imported = find(find(portalB.getAdapter().getDependencyInfo(), "Server Defaults").getChildren(), "Corporate");
            assertEquals("page look", find(imported.getChildren(), "Look").getDesc());
            assertEquals("style-blue", find(imported.getChildren(), "Blue").getUID());
        } finally {
            portalB.close();
            portalB.delete();
            hostB.stop();
        }
    }

    @Test
    public void n_aSecondHostOnItsOwnFolderHasAServerIDOfItsOwn() throws Exception {
        // a second host as the README starts one (its own VM and folder): another node of cluster1
        PortalInstanceResource node2 = new PortalInstanceResource("Small portal, host 2", startSecondHost(), "admin", "secret", null,
                null, false);
        connect(node2);
        assertEquals(portal.getClusterID(), node2.getClusterID());
        assertTrue(node2.getServerID(), !node2.getServerID().equals(portal.getServerID()));
        node2.close();
    }

    @Test
    public void o_aHostRestartedOnItsFolderHasItsAdapterInstalled() throws Exception {
        second.destroy();
        second.waitFor();
        String url = startSecondHost();
        try (CloseableHttpClient browser = HttpClients.createDefault()) {
            HttpPost login = new HttpPost(url + "/console/login");
            login.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("username", "admin"),
                    new BasicNameValuePair("password", "secret"))));
            EntityUtils.consume(browser.execute(login).getEntity());
            assertTrue("the console menu's item", get(browser, url + "/console/").contains("c_id.c_portalspyadapter/d_id.d_portalspy/"));
            String frame = get(browser, url + "/console/c_id.c_portalspyadapter/d_id.d_portalspy/");
            String page = get(browser, url.replace(PortalHost.CONTEXT, "") + frame.replaceAll("(?s).*src=\"([^\"]*)\".*", "$1"));
            assertTrue(page, page.contains("value=\"Delete Adapter\""));
        }
        // an adapter update (as a connect to an out-of-date adapter runs it)
        PortalInstanceResource restarted = new PortalInstanceResource("Small portal, host 2 restarted", url, "admin", "secret",
                null, null, false);
        connect(restarted);
        restarted.updateAdapter(AdapterStatus.OUTOFDATE);
        String log = restarted.getAdapter().getLogPage(1, 1000);
        assertTrue(log, !log.contains("IndexOutOfBoundsException"));
        restarted.close();
    }

    /** a portal host started as the README starts one, in its own VM, on the second host's folder: its URL */
    private static String startSecondHost() throws Exception {
        File log = new File(secondDir, "host.log");
        log.delete();
        second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dsiterise.port=0",
                "-Dsiterise.password=secret", "-Dsiterise.hostdir=" + secondDir, "-cp", System.getProperty("java.class.path"),
                PortalHost.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 600 && second.isAlive(); i++) {
            String out = log.isFile() ? new String(Files.readAllBytes(log.toPath())) : "";
            if (out.contains("(stand-in): ")) {
                return out.replaceAll("(?s).*\\(stand-in\\): (\\S+).*", "$1");
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the host did not start, see " + log);
    }

    private static String get(CloseableHttpClient browser, String url) throws Exception {
        try (CloseableHttpResponse resp = browser.execute(new HttpGet(url))) {
            return EntityUtils.toString(resp.getEntity());
        }
    }

    @Test
    public void z_disconnect() throws Exception {
        portal.close();
        assertNull(portal.getConnection());
        assertNull(portal.getAdapter());
    }

    private static PortalConnection connect(PortalInstanceResource resource) throws Exception {
        PortalConnectionWorker worker = new PortalConnectionWorker(resource, new JProgressBar());
        worker.execute();
        return worker.get(60, TimeUnit.SECONDS);
    }

    /** what expanding an asset's node in the Dependencies tab loads (null when it fails) */
    private static List expand(AssetInfo asset) {
        var node = new DependencyTreeType(asset.getTitle(), asset.getType(), portal.getAdapter()) {
            List expand() {
                return load(false);
            }
        };
        node.setProperty("assetInfo", asset);
        return node.expand();
    }

    /** a node's label and, unless expanding it asks the adapter (not loaded), what a first expand shows */
    private static String shown(TreeType node) {
        List<String> children = new ArrayList<String>();
        for (int i = 0; i < node.getChildCount(); i++) {
            children.add(shown((TreeType) node.getChildAt(i)));
        }
        return node.getLabel() + (node instanceof LazyLoadTreeType && !((LazyLoadTreeType) node).isLoaded() ? "" : " " + children);
    }

    /** the CARs that the transfer stages for assets selected in the portal's trees */
    private static List<File> stage(TransferSupport xfer, AssetInfo... assets) throws Exception {
        List<TreeType> selected = new ArrayList<TreeType>();
        for (AssetInfo asset : assets) {
            TreeType node = new TreeType();
            node.setProperty("uid", portal.getUID());
            node.setProperty("assetInfo", asset);
            selected.add(node);
        }
        return xfer.stage(selected, false, null);
    }

    /** the asset of a title in a tree (depth first), or null */
    private static AssetInfo find(List assets, String title) {
        for (Object o : assets != null ? assets : Collections.emptyList()) {
            if (o instanceof AssetInfo) {
                AssetInfo asset = (AssetInfo) o;
                AssetInfo found = title.equals(asset.getTitle()) ? asset : find(asset.getChildren(), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** the titles of a tree level, sorted */
    private static List<String> titles(List assets) {
        List<String> titles = new ArrayList<String>();
        for (Object o : assets) {
            titles.add(((AssetInfo) o).getTitle());
        }
        Collections.sort(titles);
        return titles;
    }
}
