// Stand-in for Vignette Portal's com.epicentric.services.internal.ServiceConfigurationImpl (not the product): a configured service instance.
package com.epicentric.services.internal;

public class ServiceConfigurationImpl {
	private final String id;
	private final String serviceKey;
	private final String localeResourceKey;
	private final ServiceImplementationDefinition implementation;

	public ServiceConfigurationImpl(String id, String serviceKey, String localeResourceKey,
			ServiceImplementationDefinition implementation) {
		this.id = id;
		this.serviceKey = serviceKey;
		this.localeResourceKey = localeResourceKey;
		this.implementation = implementation;
	}

	public String getID() {
		return id;
	}

	public String getServiceKey() {
		return serviceKey;
	}

	public String getLocaleResourceKey() {
		return localeResourceKey;
	}

	public String getTypeID() {
		return implementation.getTypeVersionID().getID();
	}

	ServiceImplementationDefinition getImplementation() {
		return implementation;
	}
}
