// Stand-in for Vignette Portal's com.vignette.portal.website.admin.internal.display.DisplayStateManager (not the product): display states kept in the session.
package com.vignette.portal.website.admin.internal.display;

import com.vignette.portal.website.admin.external.control.AdminRequest;

public class DisplayStateManager {
	static final String SESSION_KEY = "vgn_adminconsole_displaystates";
	private static final DisplayStateManager INSTANCE = new DisplayStateManager();

	public static DisplayStateManager getInstance() {
		return INSTANCE;
	}

	public void clearDisplayStates(AdminRequest request) {
		request.getSession().removeAttribute(SESSION_KEY);
	}
}
