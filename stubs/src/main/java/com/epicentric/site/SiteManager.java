// Stand-in for Vignette Portal's com.epicentric.site.SiteManager (not the product): the sites registered in the UID registry.
package com.epicentric.site;

import java.util.Collection;
import java.util.List;

import com.epicentric.uid.internal.UIDRegistry;

public class SiteManager {
	private static final SiteManager INSTANCE = new SiteManager();
	private String defaultSiteUID;

	public static SiteManager getInstance() {
		return INSTANCE;
	}

	public Collection getAllSites() {
		return sites();
	}

	private List<Site> sites() {
		return UIDRegistry.getInstance().getObjectsOfType("Sites", Site.class);
	}

	public int numberOfSites() {
		return sites().size();
	}

	public Site getSite(String uid) {
		for (Site site : sites()) {
			if (site.getUID().equals(uid)) {
				return site;
			}
		}
		return null;
	}

	public void setDefaultSite(Site site) {
		defaultSiteUID = (site != null) ? site.getUID() : null;
	}

	public Site getDefaultSite() {
		return getSite(defaultSiteUID);
	}

	private String systemAdminSiteUID;

	public void setSystemAdminSite(Site site) {
		systemAdminSiteUID = (site != null) ? site.getUID() : null;
	}

	public String getSystemAdminSiteUID() {
		return systemAdminSiteUID;
	}

	public Site getSystemAdminSite() throws SiteException {
		Site site = getSite(systemAdminSiteUID);
		if (site == null) {
			throw new SiteException("No system admin site");
		}
		return site;
	}
}
