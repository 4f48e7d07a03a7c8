package com.lannobex.portalspy.adapter.server.fixed015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.servlet.ServletException;

import org.junit.Test;

import com.epicentric.common.Installation;

public class ServletProxyTest {

    @Test
    public void pingThroughProxyAnswersWithAdapterVersionAndServerID() throws Exception {
        ServletProxy proxy = new ServletProxy();
        proxy.init(ServletFakes.config("portalspy"));

        ServletFakes.Recorded rec = new ServletFakes.Recorded();
        proxy.doGet(ServletFakes.request("GET", Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap()),
                ServletFakes.response(rec));

        String xml = rec.body.toString("UTF-8");
        assertEquals(200, rec.status);
        assertEquals("text/xml", rec.headers.get("Content-Type"));
        assertTrue(xml, xml.contains("<pingresponse adapterver=\"91.22\""));
        assertTrue(xml, xml.contains("serverid=\"" + Installation.getSerialNumber() + "\""));
    }

    @Test(expected = ServletException.class)
    public void authCheckWithoutVersionedServletsFails() throws Exception {
        // only the stable classes are on this module's path: the versioned
        // AuthorizationCheck cannot be loaded, so the Dispatcher must refuse
        ServletProxy proxy = new ServletProxy();
        proxy.init(ServletFakes.config("portalspy"));
        proxy.doGet(ServletFakes.request("GET", Collections.singletonMap("authcheck", "true"),
                Collections.<String, String>emptyMap()), ServletFakes.response(new ServletFakes.Recorded()));
    }
}
