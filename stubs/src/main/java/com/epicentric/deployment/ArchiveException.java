// Stand-in for Vignette Portal's com.epicentric.deployment.ArchiveException (not the product): an archive could not be read or written.
package com.epicentric.deployment;

import java.io.IOException;

public class ArchiveException extends IOException {
	public ArchiveException(String message) {
		super(message);
	}

	public ArchiveException(Throwable cause) {
		super(cause);
	}
}
