// Stand-in for Vignette Portal's com.vignette.portal.website.admin.external.action.Action (not the product): a console action.
package com.vignette.portal.website.admin.external.action;

import com.epicentric.i18n.format.Formattable;
import com.vignette.portal.website.admin.external.control.ActionResponse;
import com.vignette.portal.website.admin.external.control.AdminRequest;

public abstract class Action {
	public abstract ActionResult perform(AdminRequest request, ActionResponse response);

	/** Back to the server console, carrying the error messages. */
	protected ActionResult getErrorActionResult(AdminRequest request, ActionResponse response, Formattable[] errors) {
		return new ActionResult(response.createServerConsoleAdminURL(), errors);
	}
}
