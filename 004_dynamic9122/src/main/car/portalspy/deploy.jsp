<%-- the adapter's post-install step (DeployerProxy → versioned Deployer) --%><%@ page import="com.lannobex.portalspy.adapter.server.fixed015.DeployerProxy, com.lannobex.portalspy.adapter.server.fixed015.ServiceDeployer" %><%
	ServiceDeployer deployer = DeployerProxy.getDeployer();
%><%= (deployer != null && deployer.deploy(request, application)) ? "OK" : "ERROR" %>
