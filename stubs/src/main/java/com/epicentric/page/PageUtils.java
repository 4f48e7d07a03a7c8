// Stand-in for Vignette Portal's com.epicentric.page.PageUtils (not the product).
package com.epicentric.page;

import java.util.ArrayList;
import java.util.List;

import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;

public class PageUtils {
	/** The portlets placed on the page (those still registered). */
	public static List getPortletsForPage(String pageUID) {
		Page page = PageManager.getInstance().getPage(pageUID);
		List<Object> portlets = new ArrayList<Object>();
		if (page != null) {
			for (String uid : page.getPortletUIDs()) {
				try {
					portlets.add(UIDRegistry.getInstance().getObjectFromUID(uid));
				} catch (UIDException e) {
					// removed since it was placed
				}
			}
		}
		return portlets;
	}
}
