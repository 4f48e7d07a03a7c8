/*
 * Routes the adapter's servlet traffic to three helper servlets and answers two kinds of GET
 * itself. init loads the import, authorization and adapter servlets by class name and initializes
 * each one with a wrapper around the container's config. Every GET and POST first copies a sync
 * token from the request into the session. GET then returns a metrics XML report, forwards an
 * authorization check, or returns a ping XML with memory and cluster data. POST goes to the
 * adapter servlet when the AdapterAction header is present and to the import servlet otherwise.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import com.epicentric.common.Installation;
import com.epicentric.metrics.agent.mbeans.config.ClusterConfig;
import com.lannobex.portalspy.adapter.server.fixed015.BaseServlet;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.vignette.portal.log.LogWrapper;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet is mapped against the incoming url in order to route the PS
 * servlet calls to the appropriate code.
 */
public class Dispatcher extends BaseServlet {
	private static final LogWrapper LOG = new LogWrapper(Dispatcher.class);

	/**
	 * Names of the versioned classes loaded by reflection. The three servlets must extend
	 * BaseServlet, and the metrics class must implement Runnable, have a constructor taking a
	 * Date, and have a no-argument getResult returning a String.
	 */
	private static final String IMPORT_SERVLET_NAME = "com.lannobex.portalspy.adapter.server.dynamic_91_22.service.Importer";
	private static final String AUTH_SERVLET_NAME = "com.lannobex.portalspy.adapter.server.dynamic_91_22.service.AuthorizationCheck";
	private static final String ADAPTER_SERVLET_NAME = "com.lannobex.portalspy.adapter.server.dynamic_91_22.service.Adapter";
	private static final String METRICS_REQUEST_NAME = "com.lannobex.portalspy.adapter.server.dynamic_91_22.service.MetricsRequest";

	private BaseServlet importServlet;
	private BaseServlet authServlet;
	private BaseServlet adapterServlet;

	/**
	 * All three classes are looked up before any field is set, so a missing class leaves every
	 * field null and the request methods then throw ServletException. Any exception is logged and
	 * does not stop servlet start-up.
	 */
	public void init() {
		try {
			Class importServletClass = Class.forName(IMPORT_SERVLET_NAME);
			Class authServletClass = Class.forName(AUTH_SERVLET_NAME);
			Class adapterServletClass = Class.forName(ADAPTER_SERVLET_NAME);

			importServlet = (BaseServlet) importServletClass.newInstance();
			authServlet = (BaseServlet) authServletClass.newInstance();
			adapterServlet = (BaseServlet) adapterServletClass.newInstance();

			// getServletConfig returns the innermost container config, so each child gets a
			// wrapper that names it directly over that config, with empty init properties.
			ServletConfig sc = getServletConfig();
			importServlet.init(new ConfigWrapper(IMPORT_SERVLET_NAME, sc,
					new Properties()));
			authServlet.init(new ConfigWrapper(AUTH_SERVLET_NAME, sc,
					new Properties()));
			adapterServlet.init(new ConfigWrapper(ADAPTER_SERVLET_NAME, sc,
					new Properties()));
		} catch (Exception e) {
			LOG.error(e);
		}
	}

	/**
	 * Stores the request's token only when the session has none, so the first token seen in a
	 * session wins; ConsoleUtils.getSyncToken reads the same attribute and creates a token if none
	 * exists.
	 */
	private static void initRequest(HttpServletRequest req) {
		// keep the request's sync token in the session
		HttpSession session = req.getSession();
		String reqToken = req.getParameter(".vgn-admin-sync-token");
		if (reqToken != null) {
			String sesToken = (String) session
					.getAttribute(".vgn-admin-sync-token");
			if (sesToken == null) {
				session.setAttribute(".vgn-admin-sync-token", reqToken);
			}
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		LOG.debug("PSServlet.doGet");
		initRequest(req);

		// A metrics parameter takes precedence over authcheck, and a GET with neither is treated
		// as a ping.
		if (req.getParameter("metrics") != null) {
			ServletOutputStream out = resp.getOutputStream();
			resp.setHeader("Content-Type", "text/xml");
			try {
				resp.setStatus(HttpServletResponse.SC_OK);
				// MetricsRequest is built with the versioned adapter: load it by name
				Runnable mr = (Runnable) Class.forName(METRICS_REQUEST_NAME)
						.getConstructor(Date.class).newInstance(new Object[] { null });
				// run must finish before getResult is read. Any failure here is logged after the
				// OK status has already been set.
				mr.run();
				out.print((String) mr.getClass().getMethod("getResult").invoke(mr));
				out.close();
				resp.flushBuffer();
			} catch (Exception e) {
				LOG.error(e);
			}

		} else if (req.getParameter("authcheck") != null) {
			if (authServlet != null) {
				authServlet.doGet(req, resp);
			} else {
				throw new ServletException(
						"Cannot locate Portal Spy authorization servlet!");
			}
		} else {
			// This is just a ping from Portal Spy
			long total = 0L;
			long used = 0L;
			long max = 0L;
			String clusterID = "";

			// If the runtime or cluster lookup throws, the ping still reports zero memory figures
			// and an empty cluster ID. Used memory is total minus free, in bytes: a total of
			// 536870912 and free of 134217728 give usedmem 402653184.
			try {
				Runtime rt = Runtime.getRuntime();
				total = rt.totalMemory();
				used = total - rt.freeMemory();
				max = rt.maxMemory();
				clusterID = (new ClusterConfig()).getClusterTag();
			} catch (Exception e) {
				LOG.error(e);
			}

			String responseXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<pingresponse" + " adapterver=\""
					+ VersionInfo.getAdapterVersion() + "\"" + " usedmem=\""
					+ used + "\"" + " totalmem=\"" + total + "\""
					+ " maxmem=\"" + max + "\"" + " clusterid=\"" + clusterID
					+ "\"" + " serverid=\"" + Installation.getSerialNumber()
					+ "\"" + " />\n";

			ServletOutputStream out = resp.getOutputStream();
			resp.setHeader("Content-Type", "text/xml");
			resp.setContentLength(responseXML.length());
			resp.setStatus(HttpServletResponse.SC_OK);
			out.print(responseXML);
			out.close();
			resp.flushBuffer();
		}

	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		LOG.debug("PSServlet.doPost");
		initRequest(req);

		// Only the header's presence is checked, not its value.
		if (req.getHeader("AdapterAction") != null) {
			// route this guy to the adapter servlet
			if (adapterServlet != null) {
				adapterServlet.doPost(req, resp);
			} else {
				throw new ServletException(
						"Cannot locate Portal Spy Adapter!");
			}
		} else {
			// this is something else like an import operation
			if (importServlet != null) {
				importServlet.doPost(req, resp);
			} else {
				throw new ServletException(
						"Cannot locate Portal Spy import servlet!");
			}
		}
	}

}
