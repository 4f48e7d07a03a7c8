// Stand-in for Vignette Portal's com.vignette.portal.website.admin.external.control.AdminResponse (not the product): the admin console's response.
package com.vignette.portal.website.admin.external.control;

import java.util.Map;

import com.epicentric.i18n.format.Formattable;
import com.vignette.portal.website.admin.external.trail.TrailBreadcrumb;

public interface AdminResponse {
	AdminURL createActionAdminURL(String componentID, String actionID, Map parameters);

	TrailBreadcrumb createTrailBreadcrumb(Formattable title, AdminURL url, String target, String onClick, String attributes);
}
