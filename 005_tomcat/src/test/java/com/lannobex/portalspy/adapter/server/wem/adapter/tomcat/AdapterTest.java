package com.lannobex.portalspy.adapter.server.wem.adapter.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Tomcat delivery adapter driven as the client drives it: form POSTs with the AdapterAction header.
 */
public class AdapterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Adapter adapter;
    private File webapp;

    /** body, content type and headers of the last response */
    private ByteArrayOutputStream body;
    private String contentType;

    @Before
    public void setUp() throws Exception {
        webapp = tmp.newFolder("sites");
        final File tempDir = tmp.newFolder("work");
        final ServletContext context = proxy(ServletContext.class, (name, args) -> {
            if (name.equals("getAttribute")) return tempDir;
            if (name.equals("getContextPath")) return "/sites";
            if (name.equals("getInitParameterNames")) return Collections.emptyEnumeration();
            return null;
        });
        adapter = new Adapter();
        adapter.init(proxy(ServletConfig.class, (name, args) -> name.equals("getServletContext") ? context : null));
    }

    @Test
    public void loginPostIsAnsweredWithThePingOfTheWEMAdapterVersion() throws Exception {
        adapter.service(request(false, "wemserver", "wem1", "wemusername", "u", "wempassword", "p"), response());

        String version = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/com/lannobex/portalspy/wem/wemadapter.version"))).readLine().trim();
        String ping = text();
        assertTrue(contentType.startsWith("text/xml"));
        assertTrue(ping, ping.contains("<pingresponse adapterver=\"" + Double.valueOf(version) + "\""));
        assertFalse(ping, ping.contains("serverid=\"\""));
    }

    @Test
    public void remoteCallReturnsItsSerializedResult() throws Exception {
        File f = tmp.newFile("page.jsp");
        Files.write(f.toPath(), "<p>hello</p>".getBytes(StandardCharsets.UTF_8));

        adapter.service(request(true, "method", "getTextFile", "args", f.getPath(), "argTypes", "string"), response());

        assertEquals("application/octet-stream", contentType);
        assertEquals("<p>hello</p>", new ObjectInputStream(new ByteArrayInputStream(body.toByteArray())).readObject().toString().trim());
    }

    @Test
    public void setTextFileWritesIntoTheWebappAndNotOutsideIt() throws Exception {
        adapter.service(request(true, "method", "setTextFile", "args", "%webapp.sites%/index.jsp", "args", "new",
                "argTypes", "string", "argTypes", "string"), response());
        assertTrue(text(), text().contains("type=\"void\""));
        assertEquals("new", new String(Files.readAllBytes(new File(webapp, "index.jsp").toPath()), StandardCharsets.UTF_8).trim());

        adapter.service(request(true, "method", "setTextFile", "args", "%webapp.sites%/../evil.jsp", "args", "x",
                "argTypes", "string", "argTypes", "string"), response());
        assertTrue(text(), text().contains("type=\"error\""));
        assertFalse(new File(tmp.getRoot(), "evil.jsp").exists());
    }

    @Test
    public void unknownMethodGivesAnErrorEnvelope() throws Exception {
        adapter.service(request(true, "method", "noSuchMethod", "args", "x", "argTypes", "string"), response());

        assertTrue(contentType.startsWith("text/xml"));
        assertTrue(text(), text().contains("<response type=\"error\">"));
        assertTrue(text(), text().contains("noSuchMethod"));
    }

    private String text() {
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    /** a form POST; with the AdapterAction header when adapterAction; params as name, value pairs */
    private HttpServletRequest request(boolean adapterAction, String... params) {
        final Map<String, String[]> map = new HashMap<String, String[]>();
        for (int i = 0; i < params.length; i += 2) {
            String[] old = map.getOrDefault(params[i], new String[0]);
            String[] values = java.util.Arrays.copyOf(old, old.length + 1);
            values[old.length] = params[i + 1];
            map.put(params[i], values);
        }
        final Map<String, File> webapps = Collections.singletonMap("/sites", webapp);
        return proxy(HttpServletRequest.class, (name, args) -> {
            switch (name) {
                case "getMethod": return "POST";
                case "getContentType": return "application/x-www-form-urlencoded";
                case "getHeader": return adapterAction && "AdapterAction".equals(args[0]) ? "true" : null;
                case "getParameterValues": return map.get(args[0]);
                case "getParameter": return map.containsKey(args[0]) ? map.get(args[0])[0] : null;
                case "getAttribute": return "siterise.webappinfo".equals(args[0]) ? webapps : null;
                case "getContextPath": return "/sites";
                default: return null;
            }
        });
    }

    private HttpServletResponse response() {
        body = new ByteArrayOutputStream();
        contentType = null;
        final ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }
        };
        return proxy(HttpServletResponse.class, (name, args) -> {
            if (name.equals("getOutputStream")) return out;
            if (name.equals("setContentType")) contentType = (String) args[0];
            return null;
        });
    }

    private interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type},
                (p, m, args) -> m.getReturnType() == boolean.class ? Boolean.FALSE
                        : m.getReturnType() == int.class ? Integer.valueOf(0) : answer.answer(m.getName(), args));
    }
}
