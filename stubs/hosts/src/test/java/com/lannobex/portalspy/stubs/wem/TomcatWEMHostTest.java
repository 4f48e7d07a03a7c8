package com.lannobex.portalspy.stubs.wem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * WEM delivery on Tomcat driven over HTTP as the client drives it: the adapter jar uploaded to the deployer, then ping and a
 * remote call through the deployer into the CDA.
 */
public class TomcatWEMHostTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TomcatWEMHost host;
    private CloseableHttpClient http = HttpClients.createDefault();
    private String url;

    @Before
    public void setUp() throws Exception {
        host = new TomcatWEMHost(0, tmp.newFolder("tomcat"), Hosts.archive("007_tomcat/target/tomcat_deployer.war"), "manager", "secret");
        url = "http://localhost:" + host.getPort() + "/siterise/";
    }

    @After
    public void tearDown() throws Exception {
        http.close();
        host.stop();
    }

    @Test
    public void uploadedAdapterIsRegisteredInTheCDAAndAnswersThroughTheDeployer() throws Exception {
        String manager = text(new HttpGet(url.replace("/siterise/", "/manager/html")));
        assertTrue("the client reads the Tomcat version off the manager page", manager.contains("Apache Tomcat/7."));

        HttpGet ping = new HttpGet(url);
        ping.addHeader("AdapterAction", "true");
        assertEquals("the deployer is for the manager user only", 401, status(ping, null));
        assertEquals("no adapter in the CDA yet", 404, status(ping, "secret"));

        HttpPost upload = new HttpPost(url);
        upload.setEntity(MultipartEntityBuilder.create().addBinaryBody("adapter", Hosts.archive("005_tomcat/target/tomcat_adapter.jar")).build());
        assertEquals(200, status(upload, "secret"));
        assertTrue(new File(host.getCDA(), "WEB-INF/lib/siterise.jar").isFile());

        String pong = text(ping);
        assertTrue(pong, pong.contains("<pingresponse adapterver=\"91.22\""));
        assertTrue(pong, pong.matches("(?s).*serverid=\"[^\"]+\".*"));

        HttpPost call = new HttpPost(url);
        call.addHeader("AdapterAction", "true");
        call.setEntity(new UrlEncodedFormEntity(Arrays.<NameValuePair>asList(new BasicNameValuePair("method", "getTextFile"),
                new BasicNameValuePair("args", new File(host.getCDA(), "index.html").getAbsolutePath()),
                new BasicNameValuePair("argTypes", "string")), StandardCharsets.UTF_8));
        Object page = new ObjectInputStream(new ByteArrayInputStream(bytes(call))).readObject();
        assertEquals("<html><body>WEM delivery</body></html>", page.toString().trim());
    }

    private int status(HttpRequestBase req, String password) throws Exception {
        req.removeHeaders("Authorization");
        if (password != null) {
            req.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(("manager:" + password).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse resp = http.execute(req);
        EntityUtils.consume(resp.getEntity());
        return resp.getStatusLine().getStatusCode();
    }

    private byte[] bytes(HttpRequestBase req) throws Exception {
        req.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("manager:secret".getBytes(StandardCharsets.UTF_8)));
        HttpResponse resp = http.execute(req);
        byte[] body = EntityUtils.toByteArray(resp.getEntity());
        assertEquals(new String(body, StandardCharsets.UTF_8), 200, resp.getStatusLine().getStatusCode());
        return body;
    }

    private String text(HttpRequestBase req) throws Exception {
        return new String(bytes(req), StandardCharsets.UTF_8);
    }
}
