// Stand-in for Vignette Portal's com.epicentric.servlets.stackable.ServletContextWrapper (not the product): passes every call to the wrapped context.
package com.epicentric.servlets.stackable;

import java.util.*;

import javax.servlet.ServletContext;

public class ServletContextWrapper implements ServletContext {
	private ServletContext innerContext;
	private String servletName;

	public ServletContextWrapper(ServletContext innerContext, String servletName) {
		this.innerContext = innerContext;
		this.servletName = servletName;
	}

	public javax.servlet.FilterRegistration.Dynamic addFilter(String a0, Class<? extends javax.servlet.Filter> a1) {
		return innerContext.addFilter(a0, a1);
	}
	public javax.servlet.FilterRegistration.Dynamic addFilter(String a0, javax.servlet.Filter a1) {
		return innerContext.addFilter(a0, a1);
	}
	public javax.servlet.FilterRegistration.Dynamic addFilter(String a0, String a1) {
		return innerContext.addFilter(a0, a1);
	}
	public void addListener(Class<? extends EventListener> a0) {
		innerContext.addListener(a0);
	}
	public <T extends EventListener> void addListener(T a0) {
		innerContext.addListener(a0);
	}
	public void addListener(String a0) {
		innerContext.addListener(a0);
	}
	public javax.servlet.ServletRegistration.Dynamic addServlet(String a0, String a1) {
		return innerContext.addServlet(a0, a1);
	}
	public javax.servlet.ServletRegistration.Dynamic addServlet(String a0, Class<? extends javax.servlet.Servlet> a1) {
		return innerContext.addServlet(a0, a1);
	}
	public javax.servlet.ServletRegistration.Dynamic addServlet(String a0, javax.servlet.Servlet a1) {
		return innerContext.addServlet(a0, a1);
	}
	public <T extends javax.servlet.Filter> T createFilter(Class<T> a0) throws javax.servlet.ServletException {
		return innerContext.createFilter(a0);
	}
	public <T extends EventListener> T createListener(Class<T> a0) throws javax.servlet.ServletException {
		return innerContext.createListener(a0);
	}
	public <T extends javax.servlet.Servlet> T createServlet(Class<T> a0) throws javax.servlet.ServletException {
		return innerContext.createServlet(a0);
	}
	public void declareRoles(String... a0) {
		innerContext.declareRoles(a0);
	}
	public Object getAttribute(String a0) {
		return innerContext.getAttribute(a0);
	}
	public Enumeration<String> getAttributeNames() {
		return innerContext.getAttributeNames();
	}
	public ClassLoader getClassLoader() {
		return innerContext.getClassLoader();
	}
	public javax.servlet.ServletContext getContext(String a0) {
		return innerContext.getContext(a0);
	}
	public String getContextPath() {
		return innerContext.getContextPath();
	}
	public Set<javax.servlet.SessionTrackingMode> getDefaultSessionTrackingModes() {
		return innerContext.getDefaultSessionTrackingModes();
	}
	public int getEffectiveMajorVersion() {
		return innerContext.getEffectiveMajorVersion();
	}
	public int getEffectiveMinorVersion() {
		return innerContext.getEffectiveMinorVersion();
	}
	public Set<javax.servlet.SessionTrackingMode> getEffectiveSessionTrackingModes() {
		return innerContext.getEffectiveSessionTrackingModes();
	}
	public javax.servlet.FilterRegistration getFilterRegistration(String a0) {
		return innerContext.getFilterRegistration(a0);
	}
	public Map<String, ? extends javax.servlet.FilterRegistration> getFilterRegistrations() {
		return innerContext.getFilterRegistrations();
	}
	public String getInitParameter(String a0) {
		return innerContext.getInitParameter(a0);
	}
	public Enumeration<String> getInitParameterNames() {
		return innerContext.getInitParameterNames();
	}
	public javax.servlet.descriptor.JspConfigDescriptor getJspConfigDescriptor() {
		return innerContext.getJspConfigDescriptor();
	}
	public int getMajorVersion() {
		return innerContext.getMajorVersion();
	}
	public String getMimeType(String a0) {
		return innerContext.getMimeType(a0);
	}
	public int getMinorVersion() {
		return innerContext.getMinorVersion();
	}
	public javax.servlet.RequestDispatcher getNamedDispatcher(String a0) {
		return innerContext.getNamedDispatcher(a0);
	}
	public String getRealPath(String a0) {
		return innerContext.getRealPath(a0);
	}
	public javax.servlet.RequestDispatcher getRequestDispatcher(String a0) {
		return innerContext.getRequestDispatcher(a0);
	}
	public java.net.URL getResource(String a0) throws java.net.MalformedURLException {
		return innerContext.getResource(a0);
	}
	public java.io.InputStream getResourceAsStream(String a0) {
		return innerContext.getResourceAsStream(a0);
	}
	public Set<String> getResourcePaths(String a0) {
		return innerContext.getResourcePaths(a0);
	}
	public String getServerInfo() {
		return innerContext.getServerInfo();
	}
	public javax.servlet.Servlet getServlet(String a0) throws javax.servlet.ServletException {
		return innerContext.getServlet(a0);
	}
	public String getServletContextName() {
		return innerContext.getServletContextName();
	}
	public Enumeration<String> getServletNames() {
		return innerContext.getServletNames();
	}
	public javax.servlet.ServletRegistration getServletRegistration(String a0) {
		return innerContext.getServletRegistration(a0);
	}
	public Map<String, ? extends javax.servlet.ServletRegistration> getServletRegistrations() {
		return innerContext.getServletRegistrations();
	}
	public Enumeration<javax.servlet.Servlet> getServlets() {
		return innerContext.getServlets();
	}
	public javax.servlet.SessionCookieConfig getSessionCookieConfig() {
		return innerContext.getSessionCookieConfig();
	}
	public void log(String a0) {
		innerContext.log(a0);
	}
	public void log(String a0, Throwable a1) {
		innerContext.log(a0, a1);
	}
	public void log(Exception a0, String a1) {
		innerContext.log(a0, a1);
	}
	public void removeAttribute(String a0) {
		innerContext.removeAttribute(a0);
	}
	public void setAttribute(String a0, Object a1) {
		innerContext.setAttribute(a0, a1);
	}
	public boolean setInitParameter(String a0, String a1) {
		return innerContext.setInitParameter(a0, a1);
	}
	public void setSessionTrackingModes(Set<javax.servlet.SessionTrackingMode> a0) {
		innerContext.setSessionTrackingModes(a0);
	}
}
