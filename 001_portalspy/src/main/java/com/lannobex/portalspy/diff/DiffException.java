package com.lannobex.portalspy.diff;

/**
 * Two sides could not be compared.
 */
public class DiffException extends Exception {

	private static final long serialVersionUID = 1L;

	public DiffException(String message) {
		super(message);
	}

	public DiffException(Throwable cause) {
		super(cause);
	}
}
