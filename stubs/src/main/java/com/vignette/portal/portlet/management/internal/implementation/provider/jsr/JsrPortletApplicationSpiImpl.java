// Stand-in for Vignette Portal's JsrPortletApplicationSpiImpl (not the product): a JSR portlet application, named by its webapp context.
package com.vignette.portal.portlet.management.internal.implementation.provider.jsr;

public class JsrPortletApplicationSpiImpl {
	private final String name;

	private JsrPortletApplicationSpiImpl(String name) {
		this.name = name;
	}

	public static JsrPortletApplicationSpiImpl getJsrPortletApplicationByType(JsrPortletTypeSpiImpl type) {
		return new JsrPortletApplicationSpiImpl(type.getApplicationName());
	}

	public String getName() {
		return name;
	}
}
