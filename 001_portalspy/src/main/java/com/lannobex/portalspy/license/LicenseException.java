package com.lannobex.portalspy.license;

/**
 * Thrown when no valid licence is installed. Built from a cause, the message is the cause's (Launcher looks into it).
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}

	public LicenseException(Throwable cause) {
		super(cause);
	}
}
