package com.lannobex.portalspy.stubs.wem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.milalix.widget.FadeLabel;

import com.lannobex.portalspy.adapter.shared.copied.WEMAdapter;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.browser.WEMConnectionWorker;
import com.lannobex.portalspy.milalix.Events;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.WEMResource;
import com.lannobex.portalspy.resource.WEMTomcatResource;
import com.lannobex.portalspy.stubs.portal.PortalHostTest;
import com.vignette.as.client.javabean.ManagedObject;
import com.vignette.cms.client.common.ObjectId;

/**
 * The client's WEM jobs on a Tomcat delivery server, as its screens run them: a WEM Tomcat resource registered with the
 * manager URL, connected by the connection worker (which uploads the adapter jar to the deployer), then each job through
 * the resource's adapter.
 */
public class TomcatWEMHostTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TomcatWEMHost host;
    private static WEMTomcatResource resource;

    @BeforeClass
    public static void connect() throws Exception {
        ClientHome.set();
        host = new TomcatWEMHost(0, tmp.newFolder("tomcat"), Hosts.archive("007_tomcat/target/tomcat_deployer.war"), "manager", "secret");
        resource = new WEMTomcatResource("delivery", "http://localhost:" + host.getPort() + "/manager/html", "manager", "secret", "manager", "secret");
        resource.save();
        WEMConnectionWorker worker = new WEMConnectionWorker(resource, new JProgressBar());
        worker.execute();
        worker.get();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (resource != null) {
            resource.close();
        }
        if (host != null) {
            host.stop();
        }
    }

    private static WEMAdapter adapter() {
        return resource.getAdapter();
    }

    @Test
    public void registeredResourceConnectsWithTheAdapterRegisteredInTheCDA() throws Exception {
        assertTrue(ResourceManager.getInstance().listResources(WEMResource.class).contains(resource));
        assertTrue(new File(host.getCDA(), "WEB-INF/lib/siterise.jar").isFile());
        assertTrue(new String(Files.readAllBytes(new File(host.getCDA(), "WEB-INF/web.xml").toPath()), StandardCharsets.UTF_8)
                .contains("adapter.tomcat.Adapter"));
        assertTrue(resource.getServerID(), resource.getServerID().endsWith("/sites"));
    }

    @Test
    public void ping() {
        assertTrue(resource.getConnection().ping());
    }

    @Test
    public void serverInfo() throws Exception {
        Map<?, ?> installation = (Map<?, ?>) adapter().getServerInfo().get("installation");
        assertTrue(installation.toString(), String.valueOf(installation.get("Servlet Engine")).startsWith("Apache Tomcat/7"));
    }

    @Test
    public void tomcatConfiguration() throws Exception {
        Map<?, ?> tomcatConf = (Map<?, ?>) adapter().getConfigInfo().get("Tomcat Configuration");
        assertNotNull(tomcatConf);
        assertTrue(tomcatConf.keySet().toString(), tomcatConf.keySet().toString().contains("tomcat-users.xml"));
    }

    @Test
    public void webappTrees() throws Exception {
        assertTrue(titles(adapter().getWebappInfo()).containsAll(Arrays.asList("sites", "siterise", "manager")));
        assertTrue(titles(adapter().getWebappInfo("sites", false)).contains("%webapp.sites%/index.html"));
    }

    @Test
    public void writeAndReadWebappFile() throws Exception {
        adapter().setTextFile("%webapp.sites%/news.html", "<p>news</p>");
        assertEquals("<p>news</p>", new String(Files.readAllBytes(new File(host.getCDA(), "news.html").toPath()), StandardCharsets.UTF_8).trim());
        assertEquals("<p>news</p>", adapter().getTextFile("%webapp.sites%/news.html").trim());
    }

    @Test
    public void dependencyTree() throws Exception {
        List<?> sites = adapter().getDependencyInfo();
        assertTrue(titles(sites).contains("Demo Site"));
        assertEquals("[Home]", titles(adapter().getDependencyInfo("site-demo", false)).toString());
    }

    @Test
    public void expireFromCache() throws Exception {
        adapter().expireFromCache(new String[] { "ci-welcome" });
        assertTrue(ManagedObject.findById(new ObjectId("ci-welcome")).getLastExpired() > 0);
    }

    @Test
    public void logs() throws Exception {
        assertTrue(adapter().getLogPage(1, 500).contains("/sites"));
    }

    @Test
    public void wizardTestButtonTellsWhetherTheLoginWentThrough() throws Exception {
        // the registration wizard's testWEM(): Events.testWEMConnection with the WEM Tomcat resource of the wizard's fields
        assertEquals("Connection failed!", testButton("guess"));
        assertEquals("Connected!", testButton("secret"));
    }

    private static String testButton(String password) throws Exception {
        FadeLabel status = new FadeLabel();
        SwingUtilities.invokeAndWait(() -> Events.testWEMConnection(new WEMTomcatResource("test", resource.getAppServerURL(), "manager",
                password, "manager", password), status));
        return PortalHostTest.settled(status);
    }

    /** the titles of folders and objects, the paths of files */
    static List<String> titles(List<?> assets) {
        List<String> titles = new ArrayList<String>();
        for (Object a : assets) {
            titles.add(a instanceof FileInfo ? ((FileInfo) a).getPath() : ((AssetInfo) a).getTitle());
        }
        return titles;
    }
}
