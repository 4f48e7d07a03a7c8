/*
 * Base class for the adapter servlets that exposes the container's own servlet config and lets
 * subclasses be initialized under their own names. getServletConfig strips nested
 * ServletConfigWrapper layers by reading their private innerConfig field and caches the result.
 * ConfigWrapper pairs a chosen servlet name with a ContextWrapper whose real-path and
 * named-dispatcher lookups go straight to the inner context.
 */
package com.lannobex.portalspy.adapter.server.fixed015;

import com.epicentric.servlets.stackable.ServletConfigWrapper;
import com.epicentric.servlets.stackable.ServletContextWrapper;
import com.vignette.portal.log.LogWrapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a base servlet class for the adapter.
 */
public class BaseServlet extends HttpServlet {
	private static final LogWrapper LOG = new LogWrapper(BaseServlet.class);
	private ServletConfig realServletConfig;

	/**
	 * Sends getRealPath and getNamedDispatcher straight to the wrapped context instead of using
	 * the ServletContextWrapper versions; every other call keeps the superclass behavior.
	 */
	protected class ContextWrapper extends ServletContextWrapper {
		private ServletContext innerContext;

		public ContextWrapper(ServletContext innerContext, String servletName) {
			super(innerContext, servletName);
			this.innerContext = innerContext;
		}

		public String getRealPath(String path) {
			return this.innerContext.getRealPath(path);
		}

		public RequestDispatcher getNamedDispatcher(String servletName) {
			return this.innerContext.getNamedDispatcher(servletName);
		}
	}

	/**
	 * Reports the given name and a matching ContextWrapper, so a child created by Dispatcher sees
	 * its own class name as its servlet name.
	 */
	protected class ConfigWrapper extends ServletConfigWrapper {
		private ServletContext contextWrapper;

		private String servletName;

		public ConfigWrapper(String servletName, ServletConfig innerConfig,
				Properties props) {
			super(servletName, innerConfig, props);
			this.servletName = servletName;
			this.contextWrapper = new ContextWrapper(innerConfig
					.getServletContext(),servletName);
		}

		public ServletContext getServletContext() {
			return this.contextWrapper;
		}

		public String getServletName() {
			return this.servletName;
		}

	}

	/**
	 * The servlet config may be a chain of {@link ServletConfigWrapper}
	 * instances nested within one another. This unravels them by repeatedly
	 * reading the inner config of each {@link ServletConfigWrapper} until the
	 * underlying ServletConfig instance from the container is reached.
	 */
	public ServletConfig getServletConfig() {
		// The unwrapping runs only once, and later calls return the cached config. If a config is
		// not a ServletConfigWrapper, reading the field throws, the error is logged, and the loop
		// stops with the config it already has.
		if (realServletConfig == null) {
			realServletConfig = super.getServletConfig();
			while (true) {
				try {
					Field f = ServletConfigWrapper.class
							.getDeclaredField("innerConfig");
					f.setAccessible(true);
					realServletConfig = (ServletConfig) f.get(realServletConfig);
				} catch (Exception ex) {
					LOG.error(ex);
					break;
				}
				if (!(realServletConfig instanceof ServletConfigWrapper)) {
					break;
				}
			}
		}

		return realServletConfig;
	}

	/**
	 * Both handlers fall back to HttpServlet's defaults, which answer with an error status, so a
	 * subclass must override a method to serve it.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		super.doGet(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		super.doPost(req, resp);
	}
}
