// Stand-in for Vignette Portal's com.vignette.portal.website.admin.internal.display.DefaultDisplayHelper (not the product): frame and breadcrumb defaults of a console display.
package com.vignette.portal.website.admin.internal.display;

import java.util.ArrayList;
import java.util.List;

import com.vignette.portal.website.admin.external.control.AdminRequest;
import com.vignette.portal.website.admin.external.control.AdminResponse;

public class DefaultDisplayHelper {
	public List getTrailBreadcrumbs(AdminRequest request, AdminResponse response, String displayID) {
		return new ArrayList();
	}

	public boolean isFramed(String displayID) {
		return false;
	}
}
