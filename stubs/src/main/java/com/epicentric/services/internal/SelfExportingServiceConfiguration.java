// Stand-in for Vignette Portal's com.epicentric.services.internal.SelfExportingServiceConfiguration (not the product): a service instance that exports itself as an archive.
package com.epicentric.services.internal;

import com.epicentric.deployment.AbstractComponentArchive;
import com.epicentric.deployment.GenericComponentArchive;

public class SelfExportingServiceConfiguration {
	private final String id;

	public SelfExportingServiceConfiguration(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	/** The archive of this service instance. */
	public AbstractComponentArchive getComponentArchive() {
		return new GenericComponentArchive("Service Instance", id, 1, 0, "0");
	}
}
