// Stand-in for Vignette Portal's com.vignette.portal.website.admin.external.action.ActionResult (not the product): where the console goes after an action.
package com.vignette.portal.website.admin.external.action;

import com.epicentric.i18n.format.Formattable;
import com.vignette.portal.website.admin.external.control.AdminURL;

public class ActionResult {
	private final AdminURL nextURL;
	private final Formattable[] errors;

	public ActionResult(AdminURL nextURL) {
		this(nextURL, null);
	}

	public ActionResult(AdminURL nextURL, Formattable[] errors) {
		this.nextURL = nextURL;
		this.errors = errors;
	}

	public AdminURL getNextURL() {
		return nextURL;
	}

	public Formattable[] getErrors() {
		return errors;
	}
}
