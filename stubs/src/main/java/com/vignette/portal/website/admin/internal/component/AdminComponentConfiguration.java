// Stand-in for Vignette Portal's com.vignette.portal.website.admin.internal.component.AdminComponentConfiguration (not the product): an admin component's component.xml.
package com.vignette.portal.website.admin.internal.component;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AdminComponentConfiguration {
	private final String componentID;

	public AdminComponentConfiguration(Node config) {
		String id = (config instanceof Element) ? ((Element) config).getAttribute("id") : "";
		this.componentID = id;
	}

	public String getComponentID() {
		return componentID;
	}
}
