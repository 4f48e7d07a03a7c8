/*
 * Supplies the trail and framing for the adapter's admin display: a single breadcrumb titled from
 * the component's resources, and framed display for every display ID.
 */
package com.lannobex.portalspy.adapter.server.fixed015;

import com.epicentric.i18n.format.Formattable;
import com.vignette.portal.website.admin.external.control.AdminRequest;
import com.vignette.portal.website.admin.external.control.AdminResponse;
import com.vignette.portal.website.admin.external.trail.TrailBreadcrumb;
import com.vignette.portal.website.admin.external.utils.I18nHelper;
import com.vignette.portal.website.admin.internal.display.DefaultDisplayHelper;

import java.util.ArrayList;
import java.util.List;

public class PSADisplayHelper extends DefaultDisplayHelper {
	/**
	 * A null display ID yields an empty trail. Otherwise the trail holds a single breadcrumb with
	 * the resource title, the epi-adminTrailOn class attribute, and the other arguments null.
	 */
	public List getTrailBreadcrumbs(AdminRequest request, AdminResponse response, String displayID) {
		List breadcrumbs = new ArrayList();
		if(displayID == null)
			return breadcrumbs;

		Formattable title = I18nHelper.getComponentFormattable("c_portalspyadapter", "d_portalspy.title", "Portal Spy Adapter", null);
		TrailBreadcrumb breadcrumb = response.createTrailBreadcrumb(title, null, null, null, "class=\"epi-adminTrailOn\"");
		breadcrumbs.add(breadcrumb);
		return breadcrumbs;
	}

	public boolean isFramed(String displayID) {
		return true;
	}
}
