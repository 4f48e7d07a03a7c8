// Stand-in for Vignette Portal's com.epicentric.portalbeans.PortalBeanDeploymentConfiguration (not the product): the specialist configuration of a PortalBean ("ModuleTypes") archive.
package com.epicentric.portalbeans;

import java.io.Serializable;

public class PortalBeanDeploymentConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String descriptorID;
	private final String webDeploymentOffset;

	public PortalBeanDeploymentConfiguration(String descriptorID, String webDeploymentOffset) {
		this.descriptorID = descriptorID;
		this.webDeploymentOffset = webDeploymentOffset;
	}

	/** The PortalBean descriptor (.pbd) id. */
	public String getDescriptorID() {
		return descriptorID;
	}

	/** Web-app relative folder the bean's files are deployed to. */
	public String getWebDeploymentOffset() {
		return webDeploymentOffset;
	}
}
