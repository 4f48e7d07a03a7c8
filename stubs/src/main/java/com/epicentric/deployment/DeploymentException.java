// Stand-in for Vignette Portal's com.epicentric.deployment.DeploymentException (not the product).
package com.epicentric.deployment;

public class DeploymentException extends Exception {
	public DeploymentException(String message) {
		super(message);
	}

	public DeploymentException(Throwable cause) {
		super(cause);
	}
}
