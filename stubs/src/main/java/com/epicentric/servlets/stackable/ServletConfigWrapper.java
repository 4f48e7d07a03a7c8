// Stand-in for Vignette Portal's com.epicentric.servlets.stackable.ServletConfigWrapper (not the product): a config named for a stacked servlet, over the container's config.
package com.epicentric.servlets.stackable;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ServletConfigWrapper implements ServletConfig {
	private ServletConfig innerConfig;
	private String servletName;
	private Properties props;

	public ServletConfigWrapper(String servletName, ServletConfig innerConfig, Properties props) {
		this.servletName = servletName;
		this.innerConfig = innerConfig;
		this.props = (props != null) ? props : new Properties();
	}

	public String getServletName() {
		return servletName;
	}

	public ServletContext getServletContext() {
		return innerConfig.getServletContext();
	}

	public String getInitParameter(String name) {
		String value = props.getProperty(name);
		return (value != null) ? value : innerConfig.getInitParameter(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(props.stringPropertyNames());
	}
}
