// Stand-in for Vignette Portal's com.epicentric.components.PortalServicesComponent (not the product).
package com.epicentric.components;

import com.epicentric.common.Props;

public class PortalServicesComponent {
	/** The portal's context path, from the property "portal.http.root" (null if unset). */
	public static String _getPortalHttpRoot() {
		return Props.getProperty("portal.http.root");
	}
}
