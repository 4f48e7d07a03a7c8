package com.lannobex.portalspy.stubs.wem;

import static com.lannobex.portalspy.stubs.wem.TomcatWEMHostTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JProgressBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lannobex.portalspy.adapter.shared.copied.WEMMgmtAdapter;
import com.lannobex.portalspy.browser.Connection;
import com.lannobex.portalspy.browser.RemoteException;
import com.lannobex.portalspy.browser.WEMConnectionWorker;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.WEMMgmtResource;
import com.lannobex.portalspy.resource.WEMResource;
import com.vignette.as.client.javabean.ManagedObject;
import com.vignette.cms.client.common.ObjectId;

/**
 * The client's WEM jobs on a content management server (WebLogic stand-in) without Siterise: a WEM resource registered and
 * connected by the connection worker (the deployer war installed through the administration console's pages, the adapter
 * war uploaded through the deployer, which has WebLogic redeploy it; then the session), then each job through the
 * resource's adapter.
 */
public class WebLogicWEMHostTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static WebLogicWEMHost host;
    private static WEMMgmtResource resource;
    private static Throwable refused;

    @BeforeClass
    public static void connect() throws Exception {
        ClientHome.set();
        File baseDir = tmp.newFolder("weblogic");
        host = new WebLogicWEMHost(0, baseDir, "weblogic", "secret");
        try {
            connect(resource("weblogic", "wrong"));
        } catch (ExecutionException e) {
            refused = e.getCause();
        }
        resource = resource("weblogic", "secret");
        resource.save();
        connect(resource);
    }

    private static WEMMgmtResource resource(String consoleUser, String consolePassword) throws Exception {
        return new WEMMgmtResource("cms", "http://localhost:" + host.getPort() + "/console", consoleUser, consolePassword, "admin", "secret",
                WebLogicWEMHost.SERVER_NAME, WebLogicWEMHost.SERVER_NAME);
    }

    /** as the client's connect button does */
    private static void connect(WEMMgmtResource wr) throws Exception {
        WEMConnectionWorker worker = new WEMConnectionWorker(wr, new JProgressBar());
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

    private static WEMMgmtAdapter adapter() {
        return resource.getAdapter();
    }

    @Test
    public void registeredResourceConnectsWithTheDeployerInstalledThroughTheConsole() throws Exception {
        assertTrue(ResourceManager.getInstance().listResources(WEMResource.class).contains(resource));
        assertTrue(resource.getServerID(), resource.getServerID().endsWith("/wfmc"));
        assertEquals(Connection.AdapterStatus.UPTODATE, new com.lannobex.portalspy.browser.WEMMgmtConnection(resource).adapterUpToDate());
    }

    @Test
    public void aConsoleLoginRefusedLeavesTheServerWithoutDeployer() {
        assertTrue(String.valueOf(refused), refused instanceof RemoteException);
    }

    @Test
    public void ping() {
        assertTrue(resource.getConnection().ping());
    }

    @Test
    public void serverInfoAndConfigFiles() throws Exception {
        Map<?, ?> installation = (Map<?, ?>) adapter().getServerInfo().get("installation");
        assertTrue(installation.toString(), String.valueOf(installation.get("Adapter Web Home")).contains("wfmc"));
        assertTrue(adapter().getConfigInfo().isEmpty());
    }

    @Test
    public void webappTrees() throws Exception {
        assertEquals("[Siterise WEM Adapter, Siterise WEM Deployer]", titles(adapter().getWebappInfo()).toString());
        assertTrue(titles(adapter().getWebappInfo("siterise", false)).contains("WEB-INF"));
    }

    @Test
    public void writeAndReadWebappFile() throws Exception {
        adapter().setTextFile("%webapp.siterise%/notes.txt", "written by Siterise");
        assertEquals("written by Siterise", adapter().getTextFile("%webapp.siterise%/notes.txt").trim());
        String[] run = weblogic.Deployer.RUNS.get(weblogic.Deployer.RUNS.size() - 1);
        assertEquals("notes.txt", run[run.length - 1]);
    }

    @Test
    public void projectAndDependencyTrees() throws Exception {
        assertEquals("[Demo]", titles(adapter().getProjectInfo()).toString());
        assertTrue(titles(adapter().getProjectInfo("prj-demo", false)).containsAll(Arrays.asList("Articles", "Demo Site")));
        List<?> articles = adapter().getDependencyInfo("prj-articles", false);
        assertEquals("[Welcome]", titles(articles).toString());
        assertEquals("[Home]", titles(adapter().getDependencyInfo("site-demo", false)).toString());
    }

    @Test
    public void expireFromCache() throws Exception {
        adapter().expireFromCache(new String[] { "chn-home" });
        assertTrue(ManagedObject.findById(new ObjectId("chn-home")).getLastExpired() > 0);
    }

    @Test
    public void logs() throws Exception {
        assertTrue(adapter().getLogPage(1, 500).contains("Initializing Siterise Adapter CMA servlet"));
    }
}
