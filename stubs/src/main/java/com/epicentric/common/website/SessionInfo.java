// Stand-in for Vignette Portal's com.epicentric.common.website.SessionInfo (not the product): the portal's per-session data ("epicentric_session_info").
package com.epicentric.common.website;

import com.epicentric.user.User;

public class SessionInfo {
	private final User user;

	public SessionInfo(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}
