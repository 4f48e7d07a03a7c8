package com.lannobex.portalspy.stubs.portal;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.milalix.widget.FadeLabel;

import com.lannobex.portalspy.milalix.Events;
import com.lannobex.portalspy.resource.BasicAuthResource;
import com.lannobex.portalspy.resource.SSOResource;

/**
 * The Test button of a portal in the client's registration wizard (testPortal(): Events.testConnection with the wizard's
 * fields) against the stand-in portal host: its status label tells whether the login went through, behind basic
 * authentication as well.
 */
public class TestButtonTest {

    private static PortalHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new PortalHost(0, Files.createTempDirectory("portalhost").toFile(), "admin", "secret");
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.stop();
    }

    @Test
    public void statusTellsWhetherTheLoginWentThrough() throws Exception {
        String basicURL = "http://localhost:" + host.addPort(0, true) + PortalHost.CONTEXT;
        assertEquals("Connection failed!", test(basicURL, "guess", new BasicAuthResource()));
        assertEquals("Connected!", test(basicURL, "secret", new BasicAuthResource()));
        assertEquals("Connection failed!", test(host.getURL(), "guess", null));
        assertEquals("Connected!", test(host.getURL(), "secret", null));
    }

    private static String test(String url, String password, SSOResource sso) throws Exception {
        FadeLabel status = new FadeLabel();
        SwingUtilities.invokeAndWait(() -> Events.testConnection(url, "admin", password, status, false, null, sso != null, sso));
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
}
