// Stand-in for Vignette Portal's com.epicentric.deployment.ComponentManagementServiceProvider (not the product): exports, validates and deploys the archives of some component types.
package com.epicentric.deployment;

import java.io.Serializable;

import org.w3c.dom.Node;

import com.epicentric.uid.UniquelyIdentifiable;

public interface ComponentManagementServiceProvider {
	String[] getSupportedComponentTypes();

	int getSupportedDeploymentPhases(AbstractComponentArchive archive);

	/** Exports an object as an archive of this provider's type. */
	AbstractComponentArchive getComponentArchive(UniquelyIdentifiable component, int majorVersion, int minorVersion,
			String build) throws DeploymentException;

	DeploymentContext getDeploymentContext(AbstractComponentArchive archive);

	/** Writes the archive's specialist configuration into a component.xml detail node. */
	void addConfigurationToNode(AbstractComponentArchive archive, Node node) throws UnrecognizedNodeException;

	/** Reads the specialist configuration back from a component.xml detail node. */
	Serializable constructConfigurationFromNode(Node node) throws UnrecognizedNodeException;

	/** Refreshes the archive's resources from what is deployed. */
	void synchronizeResourcesFromEnvironment(AbstractComponentArchive archive) throws DeploymentException;

	void validate(AbstractComponentArchive archive, int phase) throws DeploymentException;

	void clusterDeploymentRequest(AbstractComponentArchive archive, int phase) throws DeploymentException;

	void serverUndeploymentRequest(AbstractComponentArchive archive, int phase) throws DeploymentException;

	void resourceChangeNotification(AbstractComponentArchive archive, AbstractComponentResource resource, int change)
			throws DeploymentException;
}
