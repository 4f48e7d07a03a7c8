/*
 * Forwards GET and POST requests to a dispatcher servlet that is loaded by reflection from a
 * package chosen by the adapter suffix in VersionInfo. init loads the first dispatcher and then
 * registers for property changes, and each change loads a fresh one. Until a dispatcher has
 * loaded, requests are only logged and nothing is written to the response.
 */
package com.lannobex.portalspy.adapter.server.fixed015;

import com.epicentric.servlets.stackable.ServletConfigWrapper;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.vignette.portal.log.LogWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletProxy extends HttpServlet implements PropertyChangeListener {
    private static final LogWrapper LOG = new LogWrapper(ServletProxy.class);
    /**
     * Volatile so that a dispatcher swapped in by reload on a listener thread is seen by request
     * threads without locking.
     */
    private volatile BaseServlet servlet;

    public void init() {
        LOG.debug("init called");
        reload();
        VersionInfo.addListener(this);
    }

    private void reload() {
        LOG.debug("reload called");

        // With a null suffix nothing is loaded, and any dispatcher loaded earlier stays in use.
        if (VersionInfo.getAdapterSuffix() != null) {
            // Load the dispatcher of the current adapter version
            final String servletName = "com.lannobex.portalspy.adapter.server.dynamic" + VersionInfo.getAdapterSuffix()
                    + ".service." + "Dispatcher";

            try {
                Class servletClass = Class.forName(servletName);
                BaseServlet newServlet = (BaseServlet) servletClass.newInstance();
                // Passes the proxy's own servlet config to the dispatcher, named after the
                // dispatcher class and with empty extra properties.
                ServletConfig config = new ServletConfigWrapper(servletName, getServletConfig(), new Properties());
                newServlet.init(config);
                // Assigned only after init returns, so a failed load keeps the previous dispatcher
                // serving requests.
                servlet = newServlet;
            } catch (Exception e) {
                LOG.error(e);
            }
        }
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        LOG.debug("doGet called");

        if (servlet != null) {
            servlet.doGet(req, resp);
        } else {
            LOG.error("Unable to dispatch request!");
        }
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        LOG.debug("doPost called");

        if (servlet != null) {
            servlet.doPost(req, resp);
        } else {
            LOG.error("Unable to dispatch request!");
        }
    }

    /**
     * Every property change event triggers a reload, whatever property it names.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        reload();
    }
}
