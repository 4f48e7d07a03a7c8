package com.lannobex.portalspy.xfer;

/**
 * An asset could not be transferred between resources.
 */
public class TransferException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransferException(String message) {
		super(message);
	}

	public TransferException(Throwable cause) {
		super(cause);
	}
}
