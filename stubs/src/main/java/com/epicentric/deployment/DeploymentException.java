// Stand-in for Vignette Portal's com.epicentric.deployment.DeploymentException (not the product): unchecked here, as the project catches it around calls that declare it and also makes those calls outside any try.
package com.epicentric.deployment;

public class DeploymentException extends RuntimeException {
	public DeploymentException(String message) {
		super(message);
	}

	public DeploymentException(Throwable cause) {
		super(cause);
	}
}
