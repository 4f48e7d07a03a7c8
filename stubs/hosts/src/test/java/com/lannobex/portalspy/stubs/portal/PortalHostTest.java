package com.lannobex.portalspy.stubs.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JProgressBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.epicentric.common.Installation;
import com.lannobex.portalspy.browser.Connection.AdapterStatus;
import com.lannobex.portalspy.browser.PortalConnection;
import com.lannobex.portalspy.browser.PortalConnectionWorker;
import com.lannobex.portalspy.resource.PortalInstanceResource;

/**
 * The client's portal jobs end to end against the stand-in portal host: the client's own classes (as the screens call them)
 * → HTTP → the adapter the client installed → the in-memory portal. One host for all tests; the first one connects.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalHostTest {

    private static PortalHost host;
    private static PortalInstanceResource portal;
    private static PortalConnection connection;

    @BeforeClass
    public static void startHost() throws Exception {
        // the client's folder (the client's launcher makes it), without adapter CARs of an earlier build
        File adapters = new File(System.getProperty("user.home"), ".siterise/adapter");
        adapters.mkdirs();
        for (File car : adapters.listFiles()) {
            car.delete();
        }
        host = new PortalHost(0, Files.createTempDirectory("portalhost").toFile(), "admin", "secret");
        portal = new PortalInstanceResource("Small portal", host.getURL(), "admin", "secret", null, null, false);
    }

    @AfterClass
    public static void stopHost() throws Exception {
        StringBuffer b = new StringBuffer(); com.vignette.portal.log.Log.getLogFileContents(0, 1000, b); java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/portallog.txt"), b.toString().getBytes());
        host.stop();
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
}
