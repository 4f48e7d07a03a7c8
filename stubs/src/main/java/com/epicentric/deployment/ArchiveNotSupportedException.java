// Stand-in for Vignette Portal's com.epicentric.deployment.ArchiveNotSupportedException (not the product): an archive made for another portal version; the message ends with that version.
package com.epicentric.deployment;

public class ArchiveNotSupportedException extends DeploymentException {
	public ArchiveNotSupportedException(String message) {
		super(message);
	}
}
