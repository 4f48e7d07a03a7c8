package com.lannobex.portalspy.adapter.server.fixed015;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Deploys a service into the portal.
 */
public interface ServiceDeployer {
    /**
     * Deploys the service.
     * @param request the request to start the deployment from.
     * @param context the servlet context.
     * @return whether the deployment succeeded.
     */
    public boolean deploy(HttpServletRequest request, ServletContext context);
}
