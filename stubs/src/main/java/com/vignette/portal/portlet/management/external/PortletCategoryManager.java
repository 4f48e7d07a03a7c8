// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.PortletCategoryManager (not the product): the portlet categories in the UID registry.
package com.vignette.portal.portlet.management.external;

import com.epicentric.page.Page;
import com.epicentric.site.Site;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UIDNotFoundException;
import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;

public class PortletCategoryManager {
	private static final PortletCategoryManager INSTANCE = new PortletCategoryManager();

	public static PortletCategoryManager getInstance() {
		return INSTANCE;
	}

	public UniquelyIdentifiable getObjectFromUID(String uid) throws UIDException {
		UniquelyIdentifiable o = UIDRegistry.getInstance().getObjectFromUID(uid);
		if (!(o instanceof PortletCategory)) {
			throw new UIDNotFoundException(uid);
		}
		return o;
	}

	public PortletCategory getPortletCategoryByTitle(String title, Site site) throws PortletResourceNotFoundException,
			PortletPersistenceException {
		for (PortletCategory c : UIDRegistry.getInstance().getObjectsOfType("PortletCategory", PortletCategory.class)) {
			if (c.getTitle().equals(title) && c.getSiteUID().equals(site.getUID())) {
				return c;
			}
		}
		throw new PortletResourceNotFoundException("No portlet category " + title);
	}

	public PortletCategory createPortletCategory(String uid, String title, Site site, String description, Object owner)
			throws PortletPersistenceException {
		PortletCategory category = new PortletCategory(uid, site.getUID(), title, description);
		try {
			UIDRegistry.getInstance().registerUID(category);
		} catch (UIDException e) {
			throw new PortletPersistenceException(e);
		}
		return category;
	}

	/** Enables, for the page, every category of the owner site. */
	public void grantEnableAllPortletCategories(Page page, String siteUID, String ownerSiteUID)
			throws PortletPersistenceException {
		for (PortletCategory c : UIDRegistry.getInstance().getObjectsOfType("PortletCategory", PortletCategory.class)) {
			if (c.getSiteUID().equals(ownerSiteUID)) {
				c.addPage(page.getUID(), siteUID);
			}
		}
	}
}
