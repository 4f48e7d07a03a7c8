// Stand-in for Vignette Portal's com.epicentric.common.website.RepositoryUtils (not the product): repository look-ups across sites.
package com.epicentric.common.website;

import java.util.ArrayList;
import java.util.List;

import com.epicentric.site.Site;
import com.epicentric.site.SiteManager;
import com.epicentric.uid.UIDException;

public class RepositoryUtils {
	/** The sites whose main repository holds the item. */
	public static List getSitesContainingItem(Object item) {
		List<Site> list = new ArrayList<Site>();
		for (Object o : SiteManager.getInstance().getAllSites()) {
			Site site = (Site) o;
			try {
				if (site.getMainRepository().contains(item, site.getMainRepository())) {
					list.add(site);
				}
			} catch (UIDException e) {
				// a site without repository holds nothing
			}
		}
		return list;
	}
}
