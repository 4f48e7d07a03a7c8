// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.PortletProperty (not the product): one preference of a portlet.
package com.vignette.portal.portlet.management.external;

public class PortletProperty {
	private final String key;
	private final String value;

	public PortletProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
