package com.lannobex.portalspy.browser;

/**
 * A single sign-on login failed.
 */
public class SSOException extends Exception {

	private static final long serialVersionUID = 1L;

	public SSOException(String message) {
		super(message);
	}

	public SSOException(String message, Throwable cause) {
		super(message, cause);
	}

	public SSOException(Throwable cause) {
		super(cause);
	}
}
