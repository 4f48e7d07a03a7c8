// Stand-in for Vignette Portal's com.epicentric.services.internal.ServiceImplementationDefinition (not the product): an implementation of a service type.
package com.epicentric.services.internal;

public class ServiceImplementationDefinition {
	private final String id;
	private final String archiveID;
	private final String implementationClassName;
	private final String localeResourceKey;
	private final ServiceTypeDefinition type;

	public ServiceImplementationDefinition(String id, String archiveID, String implementationClassName,
			String localeResourceKey, ServiceTypeDefinition type) {
		this.id = id;
		this.archiveID = archiveID;
		this.implementationClassName = implementationClassName;
		this.localeResourceKey = localeResourceKey;
		this.type = type;
	}

	public String getID() {
		return id;
	}

	public String getArchiveID() {
		return archiveID;
	}

	public String getImplementationClassName() {
		return implementationClassName;
	}

	public String getLocaleResourceKey() {
		return localeResourceKey;
	}

	public ServiceTypeDefinition getTypeVersionID() {
		return type;
	}
}
