// Stand-in for Vignette Portal's com.epicentric.portalbeans.PortalBeanDeploymentManager (not the product): finds PortalBean archives and deploys their files
// below the portal web-app (property "portal.webapp.path", default <install dir>/web).
package com.epicentric.portalbeans;

import java.io.File;

import com.epicentric.common.Installation;
import com.epicentric.common.Props;
import com.epicentric.deployment.AbstractComponentArchive;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.DeploymentContext;

public class PortalBeanDeploymentManager {
	public static final String COMPONENT_TYPE = "ModuleTypes";
	private static final PortalBeanDeploymentManager INSTANCE = new PortalBeanDeploymentManager();

	/** Where a PortalBean component (e.g. a custom renderer) is kept. */
	public static class ComponentConfiguration {
		private final String archiveID;

		ComponentConfiguration(String archiveID) {
			this.archiveID = archiveID;
		}

		public String getArchiveID() {
			return archiveID;
		}
	}

	public static PortalBeanDeploymentManager getInstance() {
		return INSTANCE;
	}

	public static PortalBeanDeploymentConfiguration getSpecialistConfig(AbstractComponentArchive archive) {
		return (PortalBeanDeploymentConfiguration) archive.getDescriptor().getSpecialistConfiguration();
	}

	/** The PortalBean archive whose component id is the given one, or null. */
	public AbstractComponentArchive getArchiveForComponentType(String componentID) {
		for (Object o : ComponentDeploymentManager.getInstance().getArchivesOfType(COMPONENT_TYPE)) {
			AbstractComponentArchive archive = (AbstractComponentArchive) o;
			if (archive.getDescriptor().getDescriptorID().getComponentID().equals(componentID)) {
				return archive;
			}
		}
		return null;
	}

	private AbstractComponentArchive getArchiveForDescriptorType(String descriptorID) {
		for (Object o : ComponentDeploymentManager.getInstance().getArchivesOfType(COMPONENT_TYPE)) {
			AbstractComponentArchive archive = (AbstractComponentArchive) o;
			PortalBeanDeploymentConfiguration config = getSpecialistConfig(archive);
			if (config != null && descriptorID.equals(config.getDescriptorID())) {
				return archive;
			}
		}
		return null;
	}

	public ComponentConfiguration getComponentConfiguration(String componentID) {
		AbstractComponentArchive archive = getArchiveForComponentType(componentID);
		return (archive != null) ? new ComponentConfiguration(archive.getArchiveID()) : null;
	}

	/** Deploys into the portal web-app (the resource names carry their offset). */
	public DeploymentContext getDeploymentContext(AbstractComponentArchive archive) {
		return new DeploymentContext() {
			public String getWebRootDeploymentPath() {
				String path = Props.getProperty("portal.webapp.path");
				return (path != null) ? path : new File(Installation.getInstallDir(), "web").getPath();
			}
		};
	}
}
