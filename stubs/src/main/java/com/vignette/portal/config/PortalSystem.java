// Stand-in for Vignette Portal's com.vignette.portal.config.PortalSystem (not the product): the portal's system properties service.
package com.vignette.portal.config;

import java.util.Properties;

import com.epicentric.common.Props;

public class PortalSystem {
	public static final String CONTEXT_URI = "vgn:portal/system";

	public Properties getProperties() {
		return Props.getProperties();
	}
}
