<%-- the adapter's web service: every remote call of the client (ServletProxy → versioned Dispatcher) --%><%@ page import="com.lannobex.portalspy.adapter.server.fixed015.ServletProxy" %><%!
	private ServletProxy proxy;

	public void jspInit() {
		proxy = new ServletProxy();
		try {
			proxy.init(getServletConfig());
		} catch (ServletException e) {
			throw new IllegalStateException(e);
		}
	}
%><%
	out.clear();
	if ("POST".equals(request.getMethod())) {
		proxy.doPost(request, response);
	} else {
		proxy.doGet(request, response);
	}
%>
