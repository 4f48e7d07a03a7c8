// Stand-in host example (not a product host): Vignette Portal on Tomcat 7. An embedded Tomcat on localhost holds the
// in-memory stand-in portal (the stubs module, seeded with a small portal by SmallPortal) in the webapp "/portal" and serves
// the portal's own pages the client uses: the console login form and session, the console's component import (which
// installs the uploaded adapter CAR: its entries unpacked into the webapp, the CAR kept there and installed again when a host
// starts on the folder), the version page /system/, and, once installed,
// the adapter's pages /portalspy/*.jsp (no JSP compiler here: each is mapped to the adapter class it calls).
package com.lannobex.portalspy.stubs.portal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.startup.Tomcat;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.epicentric.common.Installation;
import com.epicentric.common.website.SessionInfo;
import com.epicentric.deployment.AbstractComponentArchive;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.file.FileComponentArchiveCarrier;
import com.epicentric.dom.DOMUtils;
import com.epicentric.i18n.format.Formattable;
import com.epicentric.i18n.format.FormattingContext;
import com.epicentric.metastore.MetaStore;
import com.epicentric.metrics.agent.MetricsAgent;
import com.epicentric.navigation.Menu;
import com.epicentric.navigation.MenuItem;
import com.epicentric.page.Page;
import com.epicentric.page.PageManager;
import com.epicentric.site.Site;
import com.epicentric.site.SiteManager;
import com.epicentric.user.User;
import com.lannobex.portalspy.stubs.wem.Hosts;
import com.vignette.portal.website.admin.external.action.Action;
import com.vignette.portal.website.admin.external.action.ActionResult;
import com.vignette.portal.website.admin.external.control.ActionResponse;
import com.vignette.portal.website.admin.external.control.AdminRequest;
import com.vignette.portal.website.admin.external.control.AdminURL;
import com.vignette.portal.website.admin.external.control.DisplayResponse;
import com.vignette.portal.website.admin.external.display.Display;
import com.vignette.portal.website.admin.external.display.DisplayState;
import com.vignette.portal.website.admin.external.trail.TrailBreadcrumb;
import com.vignette.portal.website.admin.internal.component.AdminComponentConfiguration;
import com.vignette.portal.website.admin.internal.component.ComponentImpl;
import com.vignette.portal.website.admin.internal.component.ComponentRegistry;
import com.vignette.portal.website.admin.internal.consolemenu.ConsoleMenuManager;
import com.vignette.portal.website.admin.internal.control.AdminRequestImpl;
import com.vignette.portal.website.admin.internal.display.DefaultDisplayHelper;

public class PortalHost {

    static final String CONTEXT = "/portal";
    /** the session attribute of the portal's login (read by the adapter's AuthorizationCheck) */
    static final String SESSION_INFO = "epicentric_session_info";
    static final String SYNC_TOKEN = ".vgn-admin-sync-token";
    /** where the webapp keeps the CARs of its installed components */
    static final String INSTALLED = "WEB-INF/components/";

    private final Tomcat tomcat;
    private final File webapp;
    private final String user;
    private final String password;
    /** the adapter's classes (WEB-INF/classes, WEB-INF/lib of the webapp) once a CAR brought them */
    private ClassLoader adapterLoader;
    private Servlet webService;
    /** the files each installed archive brought into the webapp, by archive ID */
    private final Map<String, List<File>> deployed = new HashMap<String, List<File>>();
    /** the console menu items of the admin components, by component ID */
    private final Map<String, String> consoleMenu = new LinkedHashMap<String, String>();
    /** the ports behind basic authentication */
    private final List<Integer> basicPorts = new java.util.concurrent.CopyOnWriteArrayList<Integer>();

    public PortalHost(int port, File baseDir, String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        webapp = SmallPortal.seed(new File(baseDir, "portal"));
        File[] installed = new File(webapp, INSTALLED).listFiles();
        for (File car : installed != null ? installed : new File[0]) {
            install(car, false);
        }
        tomcat = Hosts.tomcat(port, baseDir);
        Context ctx = tomcat.addContext(CONTEXT, webapp.getAbsolutePath());
        // the console's import reads its upload as parts; the adapter's pages read their multipart bodies themselves
        Tomcat.addServlet(ctx, "console", new Console()).setMultipartConfigElement(new MultipartConfigElement(""));
        ctx.addServletMapping("/console/*", "console");
        Tomcat.addServlet(ctx, "system", new HttpServlet() {
            private static final long serialVersionUID = 1L;

            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                page(resp, "<!-- " + Installation.getVersion() + " (build " + Installation.getBuildNumber() + ") -->\n"
                        + "<html><body>System</body></html>");
            }
        });
        ctx.addServletMapping("/system/*", "system");
        Tomcat.addServlet(ctx, "portalspy", new AdapterPages());
        ctx.addServletMapping("/portalspy/*", "portalspy");
        Tomcat.addServlet(ctx, "site", new SitePages());
        ctx.addServletMapping("/site/*", "site");
        // the other paths (the portal's start page, which the filter sends to the console): through the filter, else 404
        Tomcat.addServlet(ctx, "start", new HttpServlet() { private static final long serialVersionUID = 1L; });
        ctx.addServletMapping("/", "start");
        FilterDef basic = new FilterDef();
        basic.setFilterName("basic");
        basic.setFilter(new BasicAuthentication());
        ctx.addFilterDef(basic);
        FilterMap basicMap = new FilterMap();
        basicMap.setFilterName("basic");
        basicMap.addURLPattern("/*");
        ctx.addFilterMap(basicMap);
        tomcat.start();
    }

    public int getPort() {
        return tomcat.getConnector().getLocalPort();
    }

    /**
     * Opens another port to the portal (another node of its cluster, the same portal); a port behind basic
     * authentication (as a web server in front of the portal would ask) logs the session in with the portal's user.
     *
     * @return the port (0: a free one)
     */
    public int addPort(int port, boolean basicAuth) throws Exception {
        Connector connector = new Connector("HTTP/1.1");
        connector.setPort(port);
        connector.setProperty("address", "localhost");
        tomcat.getService().addConnector(connector);
        if (basicAuth) {
            basicPorts.add(connector.getLocalPort());
        }
        return connector.getLocalPort();
    }

    /** the portal URL the client connects to */
    public String getURL() {
        return "http://localhost:" + getPort() + CONTEXT;
    }

    public File getWebapp() {
        return webapp;
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static void page(HttpServletResponse resp, String html) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.print(html);
        out.flush();
    }

    private static String loginForm(String error) {
        return "<html><body>" + (error != null ? "<div class=\"epi-error\">" + error + "</div>" : "")
                + "<form name=\"login_form\" method=\"post\" action=\"" + CONTEXT + "/console/login\">"
                + "<input type=\"text\" id=\"username\" name=\"username\"/>"
                + "<input type=\"password\" id=\"password\" name=\"password\"/>"
                + "<input type=\"submit\" name=\"vign-login-button\" value=\"Log in\"/>"
                + "</form></body></html>";
    }

    /** a console page: the component's own page is in the frame "component_body" */
    private static String frame(String src, String errors) {
        return "<html><body>" + (errors != null ? errors : "") + "<iframe name=\"component_body\" src=\"" + CONTEXT
                + "/console/" + src + "\"></iframe></body></html>";
    }

    /** the admin console: login, and the component import (upload, confirm, install) */
    private class Console extends HttpServlet {
        private static final long serialVersionUID = 1L;

        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
            String path = req.getPathInfo() != null ? req.getPathInfo() : "/";
            HttpSession session = req.getSession();
            if (path.contains("d_id.d_login")) {
                page(resp, loginForm("Invalid user name or password."));
            } else if (session.getAttribute(SESSION_INFO) == null) {
                page(resp, loginForm(null));
            } else if (path.contains("d_id.d_import_components_upload")) {
                page(resp, frame("import/form", null));
            } else if (path.equals("/import/form")) {
                page(resp, "<html><body><form name=\"updateForm\" method=\"post\" enctype=\"multipart/form-data\" target=\"_top\""
                        + " action=\"" + CONTEXT + "/console/import/upload\"><input type=\"file\" name=\"file\"/>"
                        + "<input type=\"submit\" name=\"upload\" value=\"Upload\"/></form></body></html>");
            } else if (path.equals("/import/confirm")) {
                page(resp, "<html><body><p>Import " + session.getAttribute("import.name") + "?</p><form name=\"updateForm\""
                        + " method=\"post\" target=\"_top\" action=\"" + CONTEXT + "/console/import/install\">"
                        + "<input type=\"submit\" name=\"upload\" value=\"Import\"/></form></body></html>");
            } else if (path.equals("/import/result")) {
                page(resp, "<html><body>Components imported.</body></html>");
            } else if (!component(req, resp, path)) {
                page(resp, "<html><body>Vignette Portal console" + consoleMenu() + "</body></html>");
            }
        }

        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
            String path = req.getPathInfo() != null ? req.getPathInfo() : "/";
            HttpSession session = req.getSession();
            if (path.equals("/login")) {
                if (user.equals(req.getParameter("username")) && password.equals(req.getParameter("password"))) {
                    session.setAttribute(SESSION_INFO, new SessionInfo(new User("user-" + user, user, true)));
                    String token = UUID.randomUUID().toString().replace("-", "");
                    session.setAttribute(SYNC_TOKEN, token);
                    resp.sendRedirect(CONTEXT + "/console/?" + SYNC_TOKEN + "=" + token);
                } else {
                    resp.sendRedirect(CONTEXT + "/console/c_id.vgn_system_component/d_id.d_login/");
                }
            } else if (session.getAttribute(SESSION_INFO) == null) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            } else if (path.equals("/import/upload")) {
                Part part = req.getPart("file");
                File car = File.createTempFile("import", ".car");
                copy(part.getInputStream(), new FileOutputStream(car));
                session.setAttribute("import.file", car);
                session.setAttribute("import.name", part.getSize() + " bytes");
                page(resp, frame("import/confirm", null));
            } else if (path.equals("/import/install")) {
                String error = null;
                try {
                    install((File) session.getAttribute("import.file"));
                } catch (Exception e) {
                    error = "<div class=\"epi-error\">Error Processing Information File</div><div class=\"epi-error\">" + e
                            + "</div>";
                }
                page(resp, frame("import/result", error));
            } else if (!component(req, resp, path)) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }

        /** the items of the admin components whose menu content the console menu has */
        private String consoleMenu() {
            StringBuilder menu = new StringBuilder();
            for (Map.Entry<String, String> item : consoleMenu.entrySet()) {
                if (ConsoleMenuManager.getInstance().hasMenuContent(item.getKey())) {
                    menu.append(item.getValue());
                }
            }
            return menu.toString();
        }

        /**
         * A registered admin component's display (c_id.&lt;component&gt;/d_id.&lt;display&gt;/: its state updated, the display
         * rendered, in the console's frame when its helper says so) or action (c_id.&lt;component&gt;/a_id.&lt;action&gt;/:
         * performed, then its next URL), made with the adapter's classes.
         *
         * @return false when no registered component has it
         */
        private boolean component(HttpServletRequest req, HttpServletResponse resp, String path) throws IOException,
                ServletException {
            String[] ids = path.split("/");
            ComponentImpl component = ids.length > 2 && ids[1].startsWith("c_id.") ? ComponentRegistry.getInstance()
                    .getComponent(ids[1].substring(5)) : null;
            boolean action = ids.length > 2 && ids[2].startsWith("a_id.");
            String id = ids.length > 2 ? ids[2].substring(5) : null;
            String name = component != null ? component.getClassName(action ? ComponentImpl.ACTION : ComponentImpl.DISPLAY, id) : null;
            if (name == null) {
                return false;
            }
            Thread thread = Thread.currentThread();
            ClassLoader before = thread.getContextClassLoader();
            try {
                ClassLoader loader = adapterLoader();
                thread.setContextClassLoader(loader);
                AdminRequest adminRequest = new AdminRequestImpl(req);
                ConsoleResponse response = new ConsoleResponse();
                if (action) {
                    ActionResult result = ((Action) loader.loadClass(name).newInstance()).perform(adminRequest, response);
                    undeployRemovedArchives();
                    String errors = "";
                    for (Formattable error : result.getErrors() != null ? result.getErrors() : new Formattable[0]) {
                        errors += "<div class=\"epi-error\">" + text(error) + "</div>";
                    }
                    if (errors.isEmpty()) {
                        resp.sendRedirect(result.getNextURL().toString());
                    } else {
                        page(resp, "<html><body>" + errors + "<a href=\"" + result.getNextURL() + "\">Back</a></body></html>");
                    }
                    return true;
                }
                DefaultDisplayHelper helper = (DefaultDisplayHelper) loader.loadClass(
                        component.getClassName(ComponentImpl.DISPLAY_HELPER, id)).newInstance();
                if (helper.isFramed(id) && req.getParameter("framed") == null) {
                    page(resp, frame(path.substring(1) + "?framed=true", null));
                    return true;
                }
                response.state = (DisplayState) loader.loadClass(component.getClassName(ComponentImpl.DISPLAY_STATE, id)).newInstance();
                response.state.update(adminRequest, response);
                Display display = (Display) loader.loadClass(name).newInstance();
                response.body.append("<html><head><title>" + text(display.getPageTitle(adminRequest)) + "</title></head><body><div class=\"epi-adminTrail\">");
                for (Object breadcrumb : helper.getTrailBreadcrumbs(adminRequest, response, id)) {
                    response.body.append(breadcrumb);
                }
                response.body.append("</div>");
                display.render(adminRequest, response);
                page(resp, response.body + "</body></html>");
                return true;
            } catch (IOException | ServletException e) {
                throw e;
            } catch (Exception e) {
                throw new ServletException(e);
            } finally {
                thread.setContextClassLoader(before);
            }
        }
    }

    private static String text(Formattable text) {
        return text.format(FormattingContext.getDefaultFormattingContext());
    }

    private static AdminURL adminURL(final String path) {
        return new AdminURL() {
            public String toString() {
                return CONTEXT + "/console/" + path;
            }
        };
    }

    /** the console's response to a component's display or action: its URLs and breadcrumbs, the display's page */
    private static class ConsoleResponse implements DisplayResponse, ActionResponse {
        private final StringBuilder body = new StringBuilder();
        private DisplayState state;

        public AdminURL createActionAdminURL(String componentID, String actionID, Map parameters) {
            return adminURL("c_id." + componentID + "/a_id." + actionID + "/");
        }

        public AdminURL createServerConsoleAdminURL() {
            return adminURL("");
        }

        public TrailBreadcrumb createTrailBreadcrumb(final Formattable title, AdminURL url, String target, String onClick,
                final String attributes) {
            return new TrailBreadcrumb() {
                public String toString() {
                    return "<span " + attributes + ">" + text(title) + "</span>";
                }
            };
        }

        /** the display's JSP (no JSP compiler here): d_portalspy.jsp, the adapter's page, is the form its state gives */
        public void include(String page) throws ServletException {
            try {
                body.append("<form name=\"d_portalspy\" method=\"post\" action=\"" + state.getClass().getMethod("getFormActionURL").invoke(state)
                        + "\"><input type=\"submit\" name=\"delete\" value=\"" + text((Formattable) state.getClass()
                        .getMethod("getDeleteButtonText").invoke(state)) + "\"/><input type=\"button\" name=\"launch\" value=\""
                        + text((Formattable) state.getClass().getMethod("getLaunchButtonText").invoke(state)) + "\"/></form>");
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }

    /**
     * the sites' pages at their display URLs: /site/&lt;DNS name&gt;/ (the first page of the site's navigation) and
     * /site/&lt;DNS name&gt;/menuitem.&lt;item UID&gt;/; each view counts in the usage metrics (the user, the page's portlets)
     */
    private class SitePages extends HttpServlet {
        private static final long serialVersionUID = 1L;

        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String[] path = (req.getPathInfo() != null ? req.getPathInfo() : "/").split("/");
            Site site = null;
            for (Object o : SiteManager.getInstance().getAllSites()) {
                if (path.length > 1 && ((Site) o).getDNSName().equals(path[1])) {
                    site = (Site) o;
                }
            }
            List<MenuItem> items = new ArrayList<MenuItem>();
            if (site != null) {
                pageItems(site.getMenu(), items);
            }
            MenuItem shown = null;
            for (MenuItem item : items) {
                if (path.length > 2 ? path[2].equals("menuitem." + item.getUID()) : shown == null) {
                    shown = item;
                }
            }
            Page page = shown != null ? PageManager.getInstance().getPage(shown.getLinkReference()) : null;
            if (page == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // the logged-in user, else the portal's guest
            SessionInfo info = (SessionInfo) req.getSession().getAttribute(SESSION_INFO);
            MetricsAgent.getInstance().recordPageView(info != null ? info.getUser().getUniqueID() : "guest");
            StringBuilder html = new StringBuilder("<html><head><title>" + site.getTitle() + ": " + page.getTitle()
                    + "</title></head><body><ul>");
            for (MenuItem item : items) {
                html.append("<li><a href=\"" + CONTEXT + "/site/" + site.getDNSName() + "/menuitem." + item.getUID() + "/\">"
                        + item.getTitle() + "</a></li>");
            }
            html.append("</ul>");
            for (String portlet : page.getPortletUIDs()) {
                MetricsAgent.getInstance().recordPortletUsage(portlet);
                html.append("<div class=\"portlet\" id=\"" + portlet + "\"></div>");
            }
            page(resp, html + "</body></html>");
        }
    }

    /** the navigation's items that link to a page, in order */
    private static void pageItems(MenuItem menu, List<MenuItem> items) {
        if ("linktype_page".equals(menu.getLinkType())) {
            items.add(menu);
        }
        if (menu instanceof Menu) {
            for (Object item : java.util.Collections.list(((Menu) menu).getMenuItems())) {
                pageItems((MenuItem) item, items);
            }
        }
    }

    /** basic authentication on the ports behind it: a session not logged in needs the portal user's credentials */
    private class BasicAuthentication implements Filter {
        public void init(FilterConfig config) {
        }

        public void destroy() {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
                ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            if (basicPorts.contains(req.getLocalPort()) && req.getSession().getAttribute(SESSION_INFO) == null) {
                String auth = req.getHeader("Authorization");
                String expected = "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
                if (!expected.equals(auth)) {
                    resp.setHeader("WWW-Authenticate", "Basic realm=\"portal\"");
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                req.getSession().setAttribute(SESSION_INFO, new SessionInfo(new User("user-" + user, user, true)));
            }
            if (req.getServletPath().isEmpty() || req.getServletPath().equals("/")) {
                // the portal's start: the console
                resp.sendRedirect(CONTEXT + "/console/");
                return;
            }
            chain.doFilter(request, response);
        }
    }

    /** the console's import: the archives go to the component deployment manager, their files into the webapp */
    synchronized void install(File car) throws Exception {
        install(car, true);
    }

    /**
     * installs the archives of a CAR, kept in the webapp's installed components under its first component's ID (an
     * import of it again replaces it; a host started on the folder installs them again, with the files the webapp
     * holds: unpack false)
     */
    private void install(File car, boolean unpack) throws Exception {
        FileComponentArchiveCarrier carrier = new FileComponentArchiveCarrier(car);
        if (carrier.getAllArchives().isEmpty()) {
            throw new IOException("Not a component archive");
        }
        List<File> files = new ArrayList<File>();
        for (Object o : carrier.getAllArchives()) {
            AbstractComponentArchive archive = (AbstractComponentArchive) o;
            ComponentDeploymentManager.getInstance().addArchive(archive);
            deployed.put(archive.getArchiveID(), files);
        }
        try (ZipFile zip = new ZipFile(car)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                if (entry.getName().equals("component.xml")) {
                    registerComponent(DOMUtils.getXMLDocumentFromStream(zip.getInputStream(entry)).getDocumentElement());
                } else if (!entry.isDirectory() && !entry.getName().startsWith("META-INF")) {
                    File f = new File(webapp, entry.getName());
                    if (unpack) {
                        f.getParentFile().mkdirs();
                        copy(zip.getInputStream(entry), new FileOutputStream(f));
                    }
                    files.add(f);
                }
            }
        }
        File kept = car;
        if (unpack) {
            kept = new File(webapp, INSTALLED + ((AbstractComponentArchive) carrier.getAllArchives().get(0))
                    .getDescriptor().getDescriptorID().getComponentID() + ".car");
            kept.getParentFile().mkdirs();
            copy(new FileInputStream(car), new FileOutputStream(kept));
        }
        files.add(kept);
        // the webapp reloads: new classes for the adapter's pages
        adapterLoader = null;
        webService = null;
    }

    /** an admin component's configuration: its displays and actions in the console, its console menu item */
    private void registerComponent(Element component) {
        NodeList configs = component.getElementsByTagName("component-config");
        if (configs.getLength() > 0) {
            Element config = (Element) configs.item(0);
            ComponentRegistry.getInstance().register(new ComponentImpl(config));
            MetaStore.getDefaultMetaStore().getFolder("/system/adminconsole/components/config/", true)
                    .getDocument(config.getAttribute("id"), true).setContents(DOMUtils.saveToString(config));
            ConsoleMenuManager.getInstance().addMenuContent(new AdminComponentConfiguration(config));
            Element display = (Element) config.getElementsByTagName("display").item(0);
            consoleMenu.put(config.getAttribute("id"), "<a href=\"" + CONTEXT + "/console/c_id." + config.getAttribute("id")
                    + "/d_id." + (display != null ? display.getAttribute("id") : "") + "/\">" + component.getAttribute("title") + "</a>");
        }
    }

    /** the archives no longer in the portal (a console action removed them): their files leave the webapp */
    private synchronized void undeployRemovedArchives() throws Exception {
        for (String archiveID : new ArrayList<String>(deployed.keySet())) {
            if (ComponentDeploymentManager.getInstance().getComponentArchive(archiveID) == null) {
                for (File f : deployed.remove(archiveID)) {
                    f.delete();
                }
                adapterLoader = null;
                webService = null;
            }
        }
    }

    private synchronized ClassLoader adapterLoader() throws IOException {
        if (adapterLoader == null) {
            List<URL> urls = new ArrayList<URL>();
            urls.add(new File(webapp, "WEB-INF/classes").toURI().toURL());
            File[] jars = new File(webapp, "WEB-INF/lib").listFiles();
            for (File jar : jars != null ? jars : new File[0]) {
                urls.add(jar.toURI().toURL());
            }
            adapterLoader = new WebappLoader(urls.toArray(new URL[0]), PortalHost.class.getClassLoader());
        }
        return adapterLoader;
    }

    /** the adapter's own classes first (as a webapp loads its classes; a client in the same JVM keeps its own copies) */
    private static class WebappLoader extends URLClassLoader {
        WebappLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (name.startsWith("com.lannobex.") || name.startsWith("com.oreilly.")) {
                Class<?> c = findLoadedClass(name);
                if (c == null) {
                    try {
                        c = findClass(name);
                    } catch (ClassNotFoundException e) {
                        c = super.loadClass(name, false);
                    }
                }
                return c;
            }
            return super.loadClass(name, resolve);
        }
    }

    /** /portalspy/*.jsp, each mapped to what the JSP of the CAR calls; 404 until a CAR brought the page */
    private class AdapterPages extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private static final String FIXED = "com.lannobex.portalspy.adapter.server.fixed015.";

        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            String name = req.getPathInfo();
            if (name == null || !new File(webapp, "portalspy" + name).isFile()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            Thread thread = Thread.currentThread();
            ClassLoader before = thread.getContextClassLoader();
            try {
                ClassLoader loader = adapterLoader();
                thread.setContextClassLoader(loader);
                if (name.equals("/webservice.jsp")) {
                    webService(loader).service(req, resp);
                } else if (name.equals("/deploy.jsp")) {
                    Object deployer = loader.loadClass(FIXED + "DeployerProxy").getMethod("getDeployer").invoke(null);
                    Method deploy = loader.loadClass(FIXED + "ServiceDeployer").getMethod("deploy", HttpServletRequest.class,
                            ServletContext.class);
                    page(resp, deployer != null && (Boolean) deploy.invoke(deployer, req, getServletContext()) ? "OK" : "ERROR");
                } else if (name.equals("/console.jsp")) {
                    resp.sendRedirect((String) loader.loadClass(FIXED + "ConsoleUtils")
                            .getMethod("getFrameURL", HttpServletRequest.class).invoke(null, req));
                } else {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (IOException | ServletException e) {
                throw e;
            } catch (Exception e) {
                throw new ServletException(e);
            } finally {
                thread.setContextClassLoader(before);
            }
        }

        private Servlet webService(ClassLoader loader) throws Exception {
            synchronized (PortalHost.this) {
                if (webService == null) {
                    Servlet proxy = (Servlet) loader.loadClass(FIXED + "ServletProxy").newInstance();
                    proxy.init(getServletConfig());
                    webService = proxy;
                }
                return webService;
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * -Dsiterise.port (8080), -Dsiterise.user / -Dsiterise.password (admin / admin: the portal's system administrator),
     * -Dsiterise.hostdir (a temporary folder)
     */
    public static void main(String[] args) throws Exception {
        String user = System.getProperty("siterise.user", "admin");
        PortalHost host = new PortalHost(Integer.getInteger("siterise.port", 8080), Hosts.baseDir("portal"), user,
                System.getProperty("siterise.password", "admin"));
        System.out.println("Vignette Portal (stand-in): " + host.getURL() + " (user " + user + "), webapp " + host.getWebapp());
        host.tomcat.getServer().await();
    }
}
