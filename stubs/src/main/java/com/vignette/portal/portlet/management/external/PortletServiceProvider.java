// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.PortletServiceProvider (not the product): the kind of a portlet (PORTALBEAN, JSR, WSRP).
package com.vignette.portal.portlet.management.external;

public class PortletServiceProvider {
	private final String name;

	public PortletServiceProvider(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
