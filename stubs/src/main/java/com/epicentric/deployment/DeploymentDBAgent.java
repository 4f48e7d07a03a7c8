// Stand-in for Vignette Portal's com.epicentric.deployment.DeploymentDBAgent (not the product): the archive table, kept by the ComponentDeploymentManager.
package com.epicentric.deployment;

public class DeploymentDBAgent {
	public static void deleteArchive(String archiveID) {
		ComponentDeploymentManager.getInstance().deleteArchive(archiveID);
	}

	public static boolean doesArchiveExist(String archiveID) {
		return ComponentDeploymentManager.getInstance().findArchive(archiveID) != null;
	}

	public static boolean isArchiveDeployed(AbstractComponentArchive archive) {
		return archive.isDeployed();
	}
}
