// Stand-in for Vignette Portal's com.epicentric.deployment.GenericComponentManagementServiceProvider (not the product): a provider base doing the common steps.
package com.epicentric.deployment;

import java.io.Serializable;

import org.w3c.dom.Node;

import com.epicentric.dom.DOMUtils;

public abstract class GenericComponentManagementServiceProvider implements ComponentManagementServiceProvider {
	public int getSupportedDeploymentPhases(AbstractComponentArchive archive) {
		return 2;
	}

	public void addConfigurationToNode(AbstractComponentArchive archive, Node node) throws UnrecognizedNodeException {
		Object config = archive.getDescriptor().getSpecialistConfiguration();
		if (config != null) {
			node.appendChild(DOMUtils.getOwnerDocument(node).createTextNode(config.toString()));
		}
	}

	public Serializable constructConfigurationFromNode(Node node) throws UnrecognizedNodeException {
		return node.getTextContent();
	}

	public void synchronizeResourcesFromEnvironment(AbstractComponentArchive archive) throws DeploymentException {
	}

	public void validate(AbstractComponentArchive archive, int phase) throws DeploymentException {
	}

	public void clusterDeploymentRequest(AbstractComponentArchive archive, int phase) throws DeploymentException {
		archive.deploy();
	}

	/** Marks the archive undeployed and forgets it. */
	public void serverUndeploymentRequest(AbstractComponentArchive archive, int phase) throws DeploymentException {
		ComponentDeploymentManager.getInstance().remove(archive);
	}

	public void resourceChangeNotification(AbstractComponentArchive archive, AbstractComponentResource resource,
			int change) throws DeploymentException {
		resource.deploy(getDeploymentContext(archive));
	}
}
