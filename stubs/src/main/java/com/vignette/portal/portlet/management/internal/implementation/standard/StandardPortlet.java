// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortlet (not the product): a portlet instance of a portlet type.
package com.vignette.portal.portlet.management.internal.implementation.standard;

import java.util.ArrayList;
import java.util.List;

import com.epicentric.site.Site;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.portlet.management.external.Portlet;
import com.vignette.portal.portlet.management.external.PortletCategory;
import com.vignette.portal.portlet.management.external.PortletPersistenceException;
import com.vignette.portal.portlet.management.external.PortletProperty;
import com.vignette.portal.portlet.management.external.PortletResourceNotFoundException;
import com.vignette.portal.portlet.management.external.PortletServiceProvider;
import com.vignette.portal.portlet.management.internal.managementspi.PortletSpi;

public class StandardPortlet implements Portlet {
	private final String uid;
	private final String friendlyID;
	private final String title;
	private final String description;
	private final StandardPortletType portletType;
	private final PortletSpi spi;
	private final List<PortletProperty> properties = new ArrayList<PortletProperty>();

	public StandardPortlet(String uid, String friendlyID, String title, String description, StandardPortletType portletType,
			final String spiID) {
		this.uid = uid;
		this.friendlyID = friendlyID;
		this.title = title;
		this.description = description;
		this.portletType = portletType;
		this.spi = new PortletSpi() {
			public String getID() {
				return spiID;
			}
		};
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "Portlet";
	}

	public String getFriendlyID() {
		return friendlyID;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/** "shared" for a portlet placed by an administrator. */
	public String getPortletKind() {
		return "shared";
	}

	public StandardPortletType getPortletType() throws PortletPersistenceException {
		return portletType;
	}

	public PortletServiceProvider getPortletServiceProvider() {
		return portletType.getPortletServiceProvider();
	}

	public PortletCategory getPortletCategory(Site site) throws PortletPersistenceException, PortletResourceNotFoundException {
		for (PortletCategory category : UIDRegistry.getInstance().getObjectsOfType("PortletCategory", PortletCategory.class)) {
			if (category.getSiteUID().equals(site.getUID()) && category.containsPortlet(uid)) {
				return category;
			}
		}
		throw new PortletResourceNotFoundException("Portlet " + uid + " is in no portlet category of site " + site.getUID());
	}

	public PortletSpi getPortletSpi() {
		return spi;
	}

	public void setProperty(String key, String value) {
		properties.add(new PortletProperty(key, value));
	}

	public List getProperties() {
		return properties;
	}
}
