// Stand-in for Vignette Portal's com.epicentric.page.PageUtils (not the product).
package com.epicentric.page;

import java.util.ArrayList;
import java.util.List;

public class PageUtils {
	/** UIDs of the portlets placed on the page. */
	public static List getPortletsForPage(String pageUID) {
		Page page = PageManager.getInstance().getPage(pageUID);
		return (page != null) ? new ArrayList<String>(page.getPortletUIDs()) : new ArrayList<String>();
	}
}
