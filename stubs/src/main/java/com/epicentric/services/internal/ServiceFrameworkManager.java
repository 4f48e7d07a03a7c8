// Stand-in for Vignette Portal's com.epicentric.services.internal.ServiceFrameworkManager (not the product): service types, implementations and instances, in memory.
package com.epicentric.services.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.epicentric.deployment.AbstractComponentArchive;

public class ServiceFrameworkManager {
	private static final ServiceFrameworkManager INSTANCE = new ServiceFrameworkManager();
	private static final Map<String, ServiceTypeDefinition> TYPES = new LinkedHashMap<String, ServiceTypeDefinition>();
	private static final Map<String, ServiceImplementationDefinition> IMPLS = new LinkedHashMap<String, ServiceImplementationDefinition>();
	private final Map<String, AbstractComponentArchive> typeArchives = new LinkedHashMap<String, AbstractComponentArchive>();
	private final List<ServiceConfigurationImpl> configurations = new ArrayList<ServiceConfigurationImpl>();

	public static ServiceFrameworkManager getInstance() {
		return INSTANCE;
	}

	public synchronized void addServiceType(AbstractComponentArchive archive, ServiceTypeDefinition type) {
		typeArchives.put(archive.getArchiveID(), archive);
		TYPES.put(archive.getArchiveID(), type);
	}

	public synchronized void addServiceImplementation(AbstractComponentArchive archive, ServiceImplementationDefinition impl) {
		IMPLS.put(archive.getArchiveID(), impl);
	}

	public synchronized void addServiceConfiguration(ServiceConfigurationImpl config) {
		configurations.add(config);
	}

	public synchronized List getDeployedServiceTypeArchives() {
		return new ArrayList<AbstractComponentArchive>(typeArchives.values());
	}

	public static synchronized ServiceTypeDefinition getServiceTypeDefinition(AbstractComponentArchive archive) {
		return TYPES.get(archive.getArchiveID());
	}

	public static synchronized ServiceImplementationDefinition getServiceImplementationDefinition(AbstractComponentArchive archive) {
		return IMPLS.get(archive.getArchiveID());
	}

	public synchronized List getServiceImplementationsForType(String typeID) {
		List<ServiceImplementationDefinition> list = new ArrayList<ServiceImplementationDefinition>();
		for (ServiceImplementationDefinition impl : IMPLS.values()) {
			if (impl.getTypeVersionID().getID().equals(typeID)) {
				list.add(impl);
			}
		}
		return list;
	}

	public synchronized List getServiceConfigurationsForImplementation(String implID) {
		List<ServiceConfigurationImpl> list = new ArrayList<ServiceConfigurationImpl>();
		for (ServiceConfigurationImpl config : configurations) {
			if (config.getImplementation().getID().equals(implID)) {
				list.add(config);
			}
		}
		return list;
	}

	public synchronized ServiceConfigurationImpl getServiceConfiguration(String serviceKey) {
		for (ServiceConfigurationImpl config : configurations) {
			if (config.getServiceKey().equals(serviceKey)) {
				return config;
			}
		}
		return null;
	}
}
