// Stand-in for Vignette Portal's com.epicentric.services.internal.ServiceTypeDefinition (not the product): a deployed service type.
package com.epicentric.services.internal;

public class ServiceTypeDefinition {
	private final String id;
	private final String interfaceClassName;
	private final String localeResourceKey;

	public ServiceTypeDefinition(String id, String interfaceClassName, String localeResourceKey) {
		this.id = id;
		this.interfaceClassName = interfaceClassName;
		this.localeResourceKey = localeResourceKey;
	}

	public String getID() {
		return id;
	}

	public String getInterfaceClassName() {
		return interfaceClassName;
	}

	public String getLocaleResourceKey() {
		return localeResourceKey;
	}
}
