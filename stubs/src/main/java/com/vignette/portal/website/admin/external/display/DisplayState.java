// Stand-in for Vignette Portal's com.vignette.portal.website.admin.external.display.DisplayState (not the product): the state behind a console display.
package com.vignette.portal.website.admin.external.display;

import com.vignette.portal.website.admin.external.control.AdminRequest;
import com.vignette.portal.website.admin.external.control.AdminResponse;

public abstract class DisplayState {
	public abstract void update(AdminRequest request, AdminResponse response) throws DisplayException;
}
