// Stand-in for Vignette Portal's com.vignette.portal.website.admin.internal.control.ControlUtils (not the product).
package com.vignette.portal.website.admin.internal.control;

import javax.servlet.http.HttpServletRequest;

public class ControlUtils {
	static final String ADMIN_CONTEXT = "vgn_adminconsole_context";

	/** Forgets the console context (site, component) kept in the session. */
	public static void clearAdminContext(HttpServletRequest request) {
		request.getSession().removeAttribute(ADMIN_CONTEXT);
	}
}
