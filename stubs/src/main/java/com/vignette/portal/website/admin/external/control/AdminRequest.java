// Stand-in for Vignette Portal's com.vignette.portal.website.admin.external.control.AdminRequest (not the product): a request to the admin console.
package com.vignette.portal.website.admin.external.control;

import javax.servlet.http.HttpSession;

public interface AdminRequest {
	HttpSession getSession();
}
