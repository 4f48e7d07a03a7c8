<%-- an asset's page in the portal's admin console (?uid=...&mode=...) --%><%@ page import="com.lannobex.portalspy.adapter.server.fixed015.ConsoleUtils" %><%
	response.sendRedirect(ConsoleUtils.getFrameURL(request));
%>
