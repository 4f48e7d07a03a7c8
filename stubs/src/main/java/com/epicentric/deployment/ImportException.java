// Stand-in for Vignette Portal's com.epicentric.deployment.ImportException (not the product): an object could not be imported.
package com.epicentric.deployment;

public class ImportException extends Exception {
	public ImportException() {
		super();
	}

	public ImportException(String message) {
		super(message);
	}

	public ImportException(Throwable cause) {
		super(cause);
	}
}
