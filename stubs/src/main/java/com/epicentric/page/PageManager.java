// Stand-in for Vignette Portal's com.epicentric.page.PageManager (not the product): the pages registered in the UID registry.
package com.epicentric.page;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.epicentric.common.listgenerator.PagedIterator;
import com.epicentric.uid.internal.UIDRegistry;

public class PageManager {
	private static final PageManager INSTANCE = new PageManager();

	public static PageManager getInstance() {
		return INSTANCE;
	}

	List<Page> pages() {
		return UIDRegistry.getInstance().getObjectsOfType("Pages", Page.class);
	}

	public int getNumPages() {
		return pages().size();
	}

	public Page getPage(String uid) {
		for (Page page : pages()) {
			if (page.getUID().equals(uid)) {
				return page;
			}
		}
		return null;
	}

	public PagedIterator getList(Object sortBy, List filters, int pageSize) {
		return new PagedIterator(pages(), pageSize);
	}

	/** Portlet UID to the number of pages showing it (a page stands for its users). */
	public Map getNumUsersOfAllPortlets(Set portletUIDs) {
		Map<Object, Integer> counts = new HashMap<Object, Integer>();
		for (Object uid : portletUIDs) {
			int n = 0;
			for (Page page : pages()) {
				if (page.getPortletUIDs().contains(uid)) {
					n++;
				}
			}
			counts.put(uid, Integer.valueOf(n));
		}
		return counts;
	}
}
