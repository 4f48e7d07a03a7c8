// Stand-in for Vignette Portal's com.epicentric.deployment.DeploymentContext (not the product): where a component's files are deployed.
package com.epicentric.deployment;

public interface DeploymentContext {
	String getWebRootDeploymentPath();
}
