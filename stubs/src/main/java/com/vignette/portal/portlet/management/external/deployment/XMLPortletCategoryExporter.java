// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.deployment.XMLPortletCategoryExporter (not the product): which portlet categories go with a page.
package com.vignette.portal.portlet.management.external.deployment;

import java.util.ArrayList;
import java.util.List;

import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.portlet.management.external.PortletCategory;

public class XMLPortletCategoryExporter {
	/** The categories enabled for the page in the site. */
	public static List getExportablePortletCategoryUIDs(String pageUID, String siteUID) {
		List<String> list = new ArrayList<String>();
		for (PortletCategory c : UIDRegistry.getInstance().getObjectsOfType("PortletCategory", PortletCategory.class)) {
			if (c.hasPage(pageUID, siteUID)) {
				list.add(c.getUID());
			}
		}
		return list;
	}
}
