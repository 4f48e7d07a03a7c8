package com.lannobex.portalspy.stubs.wem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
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

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;

/**
 * WEM content management driven over HTTP as the client drives it: the adapter war uploaded to the WEM deployer, then the
 * login post and a remote call proxied by the deployer to the adapter.
 */
public class WebLogicWEMHostTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebLogicWEMHost host;
    private CloseableHttpClient http = HttpClients.createDefault();
    private String url;

    @Before
    public void setUp() throws Exception {
        host = new WebLogicWEMHost(0, tmp.newFolder("weblogic"), Hosts.archive("006_cma/target/wem_deployer.war"));
        url = "http://localhost:" + host.getPort() + "/siterise/";
    }

    @After
    public void tearDown() throws Exception {
        http.close();
        host.stop();
    }

    @Test
    public void uploadedAdapterAnswersLoginAndProjectCallsThroughTheDeployer() throws Exception {
        HttpPost upload = new HttpPost(url);
        upload.setEntity(MultipartEntityBuilder.create().addTextBody("wemserver", WebLogicWEMHost.SERVER_NAME)
                .addTextBody("wemusername", "weblogic").addTextBody("wempassword", "secret")
                .addBinaryBody("wemadapter", Hosts.archive("002_adapter/target/wem_adapter.war")).build());
        body(upload);

        String pong = new String(body(form(false, "wemserver", WebLogicWEMHost.SERVER_NAME, "wemusername", "weblogic", "wempassword", "secret")),
                StandardCharsets.UTF_8);
        assertTrue(pong, pong.contains("<pingresponse adapterver=\"91.22\""));

        List<?> children = (List<?>) new ObjectInputStream(new ByteArrayInputStream(body(form(true, "method", "getDependencyInfo",
                "args", "prj-demo", "args", "true", "argTypes", "string", "argTypes", "boolean")))).readObject();
        List<String> titles = new ArrayList<String>();
        for (Object child : children) {
            titles.add(((AssetInfo) child).getTitle());
        }
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Articles", "Demo Site")));
    }

    /** a form post to the adapter behind the deployer */
    private HttpPost form(boolean adapterAction, String... params) {
        HttpPost post = new HttpPost(url + "wfmc/siterise/");
        if (adapterAction) {
            post.addHeader("AdapterAction", "true");
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (int i = 0; i < params.length; i += 2) {
            pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return post;
    }

    private byte[] body(HttpPost post) throws Exception {
        HttpResponse resp = http.execute(post);
        byte[] body = EntityUtils.toByteArray(resp.getEntity());
        assertEquals(new String(body, StandardCharsets.UTF_8), 200, resp.getStatusLine().getStatusCode());
        return body;
    }
}
