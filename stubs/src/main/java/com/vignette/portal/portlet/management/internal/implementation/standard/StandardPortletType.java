// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortletType (not the product): a portlet type and its service provider.
package com.vignette.portal.portlet.management.internal.implementation.standard;

import com.epicentric.uid.UniquelyIdentifiable;
import com.vignette.portal.portlet.management.internal.managementspi.PortletTypeSpi;

public class StandardPortletType implements UniquelyIdentifiable {
	public static final ServiceProvider PORTALBEAN = new ServiceProvider("PORTALBEAN");
	public static final ServiceProvider JSR = new ServiceProvider("JSR");
	public static final ServiceProvider WSRP = new ServiceProvider("WSRP");

	private final String uid;
	private final String title;
	private final String description;
	private final ServiceProvider provider;
	private final PortletTypeSpi spi;

	/** Who serves a portlet type: PortalBeans, JSR-168/286 or WSRP. */
	public static final class ServiceProvider {
		private final String name;

		private ServiceProvider(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public StandardPortletType(String uid, String title, String description, ServiceProvider provider, PortletTypeSpi spi) {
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

	public ServiceProvider getPortletServiceProvider() {
		return provider;
	}

	public PortletTypeSpi getPortletTypeSpi() {
		return spi;
	}
}
