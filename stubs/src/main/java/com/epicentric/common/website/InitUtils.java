// Stand-in for Vignette Portal's com.epicentric.common.website.InitUtils (not the product).
package com.epicentric.common.website;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InitUtils {
	static final String SESSION_INFO = "epicentric_session_info";

	/** Gives the session a SessionInfo (no user) when it has none. */
	public static void initSession(HttpServletRequest request, HttpServletResponse response) {
		if (request.getSession().getAttribute(SESSION_INFO) == null) {
			request.getSession().setAttribute(SESSION_INFO, new SessionInfo(null));
		}
	}
}
