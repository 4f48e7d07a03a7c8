// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortletType (not the product): a portlet type and its service provider.
package com.vignette.portal.portlet.management.internal.implementation.standard;

import com.vignette.portal.portlet.management.external.PortletServiceProvider;
import com.vignette.portal.portlet.management.external.PortletType;
import com.vignette.portal.portlet.management.internal.managementspi.PortletTypeSpi;

public class StandardPortletType implements PortletType {
	public static final PortletServiceProvider PORTALBEAN = new PortletServiceProvider("PORTALBEAN");
	public static final PortletServiceProvider JSR = new PortletServiceProvider("JSR");
	public static final PortletServiceProvider WSRP = new PortletServiceProvider("WSRP");

	private final String uid;
	private final String title;
	private final String description;
	private final PortletServiceProvider provider;
	private final PortletTypeSpi spi;

	public StandardPortletType(String uid, String title, String description, PortletServiceProvider provider, PortletTypeSpi spi) {
		this.uid = uid;
		this.title = title;
		this.description = description;
		this.provider = provider;
		this.spi = spi;
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "PortletType";
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public PortletServiceProvider getPortletServiceProvider() {
		return provider;
	}

	public PortletTypeSpi getPortletTypeSpi() {
		return spi;
	}
}
