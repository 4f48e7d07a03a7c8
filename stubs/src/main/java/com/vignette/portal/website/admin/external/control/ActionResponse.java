// Stand-in for Vignette Portal's com.vignette.portal.website.admin.external.control.ActionResponse (not the product): the response of a console action.
package com.vignette.portal.website.admin.external.control;

public interface ActionResponse extends AdminResponse {
	AdminURL createServerConsoleAdminURL();
}
