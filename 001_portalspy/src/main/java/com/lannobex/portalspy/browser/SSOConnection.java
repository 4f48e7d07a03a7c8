package com.lannobex.portalspy.browser;

/**
 * A way of logging into a server (basic, NTLM, client certificate, HTML form single sign-on).
 */
public interface SSOConnection {

	/**
	 * Log in and return the connection carrying the resulting session.
	 *
	 * @param username The user name.
	 * @param password The password.
	 * @return the logged in connection
	 * @throws SSOException if the login fails
	 */
	WebConnection login(String username, String password) throws SSOException;
}
