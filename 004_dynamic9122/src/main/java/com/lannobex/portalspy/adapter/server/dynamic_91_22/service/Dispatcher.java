package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import com.epicentric.common.Installation;
import com.epicentric.metrics.agent.mbeans.config.ClusterConfig;
import com.lannobex.portalspy.adapter.server.fixed015.BaseServlet;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.vignette.portal.log.LogWrapper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * PSAServlet functionality extended base servlet implementing
 * GET/POST Services necessary to communicate with the client:
 * <ul>
 * <li><b>doGet()</b></li>
 * <ul>
 * <li>Authorization Services</li>
 * <li>Metrics Gathering</li>
 * <li>Server Statistics Ping</li>
 * </ul>
 * <li><b>doPost()</b></li>
 * <ul>
 * <li>Adapter Services</li>
 * <li>Import Services</li>
 * </ul>
 * 
 */
public class Dispatcher extends BaseServlet {
    /** logger */
    private static final LogWrapper LOG = new LogWrapper(Dispatcher.class);
    /** ctx members (Importer) */
    private static final String IMPORT_SERVLET_NAME = "com.lannobex.portalspy.adapter.server.dynamic_91_22.service.Importer";
    /** ctx members (AuthorizationCheck) */
    private static final String AUTH_SERVLET_NAME = "com.lannobex.portalspy.adapter.server.dynamic_91_22.service.AuthorizationCheck";
    /** ctx members (Adapter) */
    private static final String ADAPTER_SERVLET_NAME = "com.lannobex.portalspy.adapter.server.dynamic_91_22.service.Adapter";
    /** servlets initialized during init() call */
    private BaseServlet importServlet, authServlet, adapterServlet;

    /**
     * init() call:
     * Constructs servlet objects: Importer, AuthorizationCheck, and Adapter.
     */
    @SuppressWarnings("unchecked")
    public void init() {
        // Any exception is only logged. Fields not yet assigned stay null, and doGet/doPost then
        // throw ServletException for them.
        try {
            // init servlets:
            Class importServletClass = Class.forName(IMPORT_SERVLET_NAME);
            Class authServletClass = Class.forName(AUTH_SERVLET_NAME);
            Class adapterServletClass = Class.forName(ADAPTER_SERVLET_NAME);

            // All three classes are resolved before any instance is created, so a missing class
            // leaves all three fields null.
            importServlet = (BaseServlet) importServletClass.newInstance();
            authServlet = (BaseServlet) authServletClass.newInstance();
            adapterServlet = (BaseServlet) adapterServletClass.newInstance();

            // we can reuse this config for each new servlet
            ServletConfig sc = getServletConfig();

            // init servlets:
            importServlet.init(new ConfigWrapper(this, IMPORT_SERVLET_NAME, sc, new Properties()));
            authServlet.init(new ConfigWrapper(this, AUTH_SERVLET_NAME, sc, new Properties()));
            adapterServlet.init(new ConfigWrapper(this, ADAPTER_SERVLET_NAME, sc, new Properties()));
        }
        catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Stores the request's sync token in the session object.
     * 
     * @param req HttpServletRequest
     */
    private static void initRequest(HttpServletRequest req) {
        HttpSession session = req.getSession();
        // A request without the token leaves the session value untouched. The attribute is
        // rewritten only when the value changes.
        String reqToken = req.getParameter(".vgn-admin-sync-token");
        if (reqToken != null) {
            String sesToken = (String) session.getAttribute(".vgn-admin-sync-token");
            // only touch if different
            if (!reqToken.equals(sesToken)) {
                session.setAttribute(".vgn-admin-sync-token", reqToken);
            }
        }
    }

    /**
     * Extended/Local get method.  Dispatches based on URL parameters:
     * <ul>
     * <li>Authorization Services</li>
     * <li>Metrics Gathering</li>
     * <li>Server Statistics Ping</li>
     * </ul>
     * 
     * <p>We add the Request token, if present, to the session object.</p>
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOG.debug("PSServlet.doGet");
        initRequest(req);

        // Parameters are tested in this order: a request carrying both "metrics" and "authcheck"
        // is answered with metrics.
        if (req.getParameter("metrics") != null) {
            ServletOutputStream out = resp.getOutputStream();
            resp.setHeader("Content-Type", "text/xml");

            // not a long running request block, but Metrics do take time to retrieve
            try {
                resp.setStatus(HttpServletResponse.SC_OK);
                // Metrics are gathered synchronously on the request thread; the result is printed
                // as a String.
                MetricsRequest mr = new MetricsRequest(null);
                mr.run();
                String response = (String) mr.getResult();
                out.print(response);
                out.close();
                resp.flushBuffer();
            }
            catch (Exception e) {
                LOG.error(e);
            }
        }
        else if (req.getParameter("authcheck") != null) {
            if (authServlet == null)
                throw new ServletException("Cannot locate Portal Spy authorization servlet!");
            authServlet.doGet(req, resp);
        }
        else {
            // These defaults are reported when Runtime or ClusterConfig fail: zeros and an empty
            // cluster id.
            long total = 0, used = 0, max = 0;
            String clusterID = "";

            try {
                Runtime rt = Runtime.getRuntime();
                total = rt.totalMemory();
                // Used memory is heap in use, e.g. total 512 MB and free 200 MB give used 312 MB.
                // max is the heap ceiling, not the current size.
                used = total - rt.freeMemory();
                max = rt.maxMemory();

                ClusterConfig cc = new ClusterConfig();
                clusterID = cc.getClusterTag();
            }
            catch (Exception e) {
                LOG.error(e);
            }

            String responseXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<pingresponse adapterver=\""
                    + VersionInfo.getAdapterVersion() + "\" usedmem=\"" + used + "\" totalmem=\"" + total
                    + "\" maxmem=\"" + max + "\" clusterid=\"" + clusterID + "\" serverid=\""
                    + Installation.getSerialNumber() + "\" />\n";

            ServletOutputStream out = resp.getOutputStream();
            resp.setHeader("Content-Type", "text/xml");
            resp.setContentLength(responseXML.length());
            resp.setStatus(HttpServletResponse.SC_OK);
            out.print(responseXML);
            out.close();
            resp.flushBuffer();
        }
    }

    /**
     * Extended/Local post method.  Dispatches based on Request Header content:
     * <ul>
     * <li>Adapter Services</li>
     * <li>Import Services</li>
     * </ul>
     * 
     * <p>We add the Request token, if present, to the session object.</p>
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOG.debug("PSServlet.doPost");
        initRequest(req);

        // Any value of the AdapterAction header, even empty, routes to the adapter. Every other
        // POST goes to the importer.
        if (req.getHeader("AdapterAction") != null) {
            if (adapterServlet == null)
                throw new ServletException("Cannot locate Portal Spy Adapter!");
            adapterServlet.doPost(req, resp);
        }
        else {
            if (importServlet == null)
                throw new ServletException("Cannot locate Portal Spy import servlet!");
            importServlet.doPost(req, resp);
        }
    }
}
