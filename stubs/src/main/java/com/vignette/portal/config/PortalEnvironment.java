// Stand-in for Vignette Portal's com.vignette.portal.config.PortalEnvironment (not the product): the portal environment service, found by JNDI name.
package com.vignette.portal.config;

public interface PortalEnvironment {
	String CONTEXT_URI = "vgn:portal/environment";
}
