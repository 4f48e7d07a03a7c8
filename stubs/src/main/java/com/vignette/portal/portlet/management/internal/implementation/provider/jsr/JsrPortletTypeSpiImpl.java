// Stand-in for Vignette Portal's JsrPortletTypeSpiImpl (not the product): a JSR portlet type and the portlet application (webapp) that holds it.
package com.vignette.portal.portlet.management.internal.implementation.provider.jsr;

import com.vignette.portal.portlet.management.internal.managementspi.PortletTypeSpi;

public class JsrPortletTypeSpiImpl implements PortletTypeSpi {
	private final String id;
	private final String applicationName;

	public JsrPortletTypeSpiImpl(String id, String applicationName) {
		this.id = id;
		this.applicationName = applicationName;
	}

	public String getID() {
		return id;
	}

	String getApplicationName() {
		return applicationName;
	}
}
