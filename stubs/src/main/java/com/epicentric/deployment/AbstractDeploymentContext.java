// Stand-in for Vignette Portal's com.epicentric.deployment.AbstractDeploymentContext (not the product): the deployment paths of a component.
package com.epicentric.deployment;

public abstract class AbstractDeploymentContext implements DeploymentContext {
	public abstract String getJSPRootDeploymentPath();

	public abstract String getMiscDeploymentPath(String key);
}
