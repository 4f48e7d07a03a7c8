package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

import com.epicentric.page.Page;
import com.epicentric.site.Site;
import com.epicentric.uid.internal.UIDRegistry;
import com.lannobex.portalspy.adapter.server.fixed015.ServletProxy;
import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;

/**
 * Remote calls (POST with the AdapterAction header) through the servlet proxy,
 * the versioned Dispatcher and the Adapter, on a small in-memory portal.
 */
public class AdapterTest {

    private static File webapp;
    private static ServletProxy proxy;

    @BeforeClass
    public static void setUpPortal() throws Exception {
        File install = Files.createTempDirectory("portal").toFile();
        System.setProperty("com.vignette.portal.installdir.path", install.getPath());
        write(new File(install, "system/vignette_metrics_map.xml"), "<metrics-map/>");
        write(new File(install, "config/portal.xml"), "<portal/>");
        write(new File(install, "config/notes.txt"), "not a config file");
        webapp = new File(install, "web");
        write(new File(webapp, "WEB-INF/config/beans/defs/clock.pbd"), "<bean id=\"clock\"/>");

        Site site = new Site("site-1", "intranet", "Intranet", "the company site");
        UIDRegistry.getInstance().registerUID(site);
        UIDRegistry.getInstance().registerUID(new Page("page-1", "Home", "start page"));
        UIDRegistry.getInstance().registerUID(new Page("page-2", "News", "latest news"));

        proxy = new ServletProxy();
        proxy.init(config());
    }

    @Test
    public void getConfigInfoListsConfigFilesAndPortalBeanDefinitions() throws Exception {
        Map info = (Map) SerializationUtils.deserialize(call("getConfigInfo", new String[0], new String[0]));

        Map configFiles = (Map) info.get("Portal Configuration");
        assertEquals(1, configFiles.size());
        FileInfo fi = (FileInfo) configFiles.values().iterator().next();
        assertTrue(fi.getPath(), fi.getPath().startsWith("%config.dir%"));
        assertTrue(fi.getPath(), fi.getPath().endsWith("portal.xml"));

        Map pbds = (Map) info.get("PortalBean Definitions");
        assertEquals(1, pbds.size());
        assertTrue(pbds.keySet().toString(), pbds.keySet().iterator().next().toString().endsWith("clock.pbd"));
    }

    @Test
    public void getAssetInfoForSitesListsTheSeededSite() throws Exception {
        List sites = (List) SerializationUtils.deserialize(call("getAssetInfoForType", new String[] { "Sites" },
                new String[] { "string" }));

        // the in-memory portal is shared by the test classes of this module: find the site seeded here
        AssetInfo site = null;
        for (Object o : sites) {
            if ("site-1".equals(((AssetInfo) o).getUID())) {
                site = (AssetInfo) o;
            }
        }
        assertNotNull(site);
        assertEquals("Intranet", site.getTitle());
        assertEquals("Sites", site.getType());
    }

    @Test
    public void unknownMethodAnswersWithErrorEnvelope() throws Exception {
        String xml = new String(call("noSuchMethod", new String[] { "x" }, new String[] { "string" }), "UTF-8");
        assertTrue(xml, xml.contains("<response type=\"error\">"));
    }

    private static byte[] call(String method, String[] args, String[] argTypes) throws Exception {
        Map<String, Object> r = new HashMap<String, Object>();
        r.put("getMethod", "POST");
        r.put("getSession", session());
        r.put("getHeader:AdapterAction", "true");
        r.put("getParameter:method", method);
        r.put("getParameterValues:args", args);
        r.put("getParameterValues:argTypes", argTypes);
        final java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        final ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }
        };
        Map<String, Object> w = new HashMap<String, Object>();
        w.put("getOutputStream", out);
        proxy.doPost(fake(HttpServletRequest.class, r), fake(HttpServletResponse.class, w));
        return body.toByteArray();
    }

    private static ServletConfig config() {
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("getServerInfo", "fake container");
        ctx.put("getRealPath:", webapp.getPath());
        ctx.put("getAttribute:javax.servlet.context.tempdir", new File(System.getProperty("java.io.tmpdir")));
        Map<String, Object> cfg = new HashMap<String, Object>();
        cfg.put("getServletName", "portalspy");
        cfg.put("getServletContext", fake(ServletContext.class, ctx));
        return fake(ServletConfig.class, cfg);
    }

    private static HttpSession session() {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        return (HttpSession) Proxy.newProxyInstance(AdapterTest.class.getClassLoader(), new Class[] { HttpSession.class },
                new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        if (m.getName().equals("getAttribute")) {
                            return attrs.get(a[0]);
                        } else if (m.getName().equals("setAttribute")) {
                            attrs.put((String) a[0], a[1]);
                        }
                        return null;
                    }
                });
    }

    /** Answers calls from a map (key "name" or "name:stringArg"); anything else gives null/0/false. */
    private static <T> T fake(Class<T> type, final Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(AdapterTest.class.getClassLoader(), new Class[] { type },
                new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        String key = m.getName() + (a != null && a.length == 1 && a[0] instanceof String ? ":" + a[0] : "");
                        if (answers.containsKey(key)) {
                            return answers.get(key);
                        } else if (answers.containsKey(m.getName())) {
                            return answers.get(m.getName());
                        }
                        Class<?> r = m.getReturnType();
                        if (r == boolean.class) {
                            return Boolean.FALSE;
                        } else if (r == int.class) {
                            return Integer.valueOf(0);
                        } else if (r == long.class) {
                            return Long.valueOf(0L);
                        }
                        return null;
                    }
                }));
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
