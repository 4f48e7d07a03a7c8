// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.PortletCategory (not the product): a site's named group of portlets, in memory.
package com.vignette.portal.portlet.management.external;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.epicentric.common.listgenerator.PagedIterator;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;

public class PortletCategory implements UniquelyIdentifiable {
	private final String uid;
	private final String siteUID;
	private String title;
	private String description;
	private final Set<String> portletUIDs = new LinkedHashSet<String>();

	public PortletCategory(String uid, String siteUID, String title, String description) {
		this.uid = uid;
		this.siteUID = siteUID;
		this.title = title;
		this.description = description;
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "PortletCategory";
	}

	public String getSiteUID() {
		return siteUID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean containsPortlet(String portletUID) {
		return portletUIDs.contains(portletUID);
	}

	public void addPortlet(Portlet portlet) {
		portletUIDs.add(portlet.getUID());
	}

	public void removePortlet(Portlet portlet) {
		portletUIDs.remove(portlet.getUID());
	}

	public List<String> getPortletUIDs() {
		return new ArrayList<String>(portletUIDs);
	}

	public void save() throws PortletPersistenceException {
	}

	private final Set<String> pages = new LinkedHashSet<String>();

	/** Enables the category on a page of a site. */
	public void addPage(String pageUID, String siteUID) {
		pages.add(pageUID + "|" + siteUID);
	}

	public boolean hasPage(String pageUID, String siteUID) {
		return pages.contains(pageUID + "|" + siteUID);
	}

	/** The portlets of the category that are registered. */
	public PagedIterator getPortlets(int pageSize) {
		List<Object> list = new ArrayList<Object>();
		for (String uid : portletUIDs) {
			try {
				list.add(UIDRegistry.getInstance().getObjectFromUID(uid));
			} catch (UIDException e) {
				// gone
			}
		}
		return new PagedIterator(list, pageSize);
	}
}
