// Stand-in for Vignette Portal's com.epicentric.deployment.ComponentTypeNotSupportedException (not the product): no provider handles a component type.
package com.epicentric.deployment;

public class ComponentTypeNotSupportedException extends DeploymentException {
	public ComponentTypeNotSupportedException(String message) {
		super(message);
	}
}
