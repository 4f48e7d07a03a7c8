// Stand-in for Vignette Portal's com.epicentric.deployment.UnrecognizedNodeException (not the product): a component.xml node that a provider cannot read.
package com.epicentric.deployment;

public class UnrecognizedNodeException extends DeploymentException {
	public UnrecognizedNodeException(String message) {
		super(message);
	}
}
