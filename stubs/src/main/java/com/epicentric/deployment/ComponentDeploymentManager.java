// Stand-in for Vignette Portal's com.epicentric.deployment.ComponentDeploymentManager (not the product): the component archives of the portal, in memory.
package com.epicentric.deployment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentDeploymentManager {
	private static final ComponentDeploymentManager INSTANCE = new ComponentDeploymentManager();
	private final Map<String, AbstractComponentArchive> archives = new LinkedHashMap<String, AbstractComponentArchive>();
	private final List<String> serviceProviderClasses = new ArrayList<String>();
	private final DeploymentIdentifier deploymentIdentifier = new DeploymentIdentifier();

	private ComponentDeploymentManager() {
		// the portal's own providers (pages, portlet instances, styles)
		loadSupportedMappings(UIDObjectServiceProvider.class.getName());
	}

	/** Which node of the cluster this is. */
	public static class DeploymentIdentifier {
		private boolean admin = true;

		public boolean isAdmin() {
			return admin;
		}

		public void setAdmin(boolean admin) {
			this.admin = admin;
		}
	}

	public static ComponentDeploymentManager getInstance() {
		return INSTANCE;
	}

	public DeploymentIdentifier getDeploymentIdentifier() throws DeploymentException {
		return deploymentIdentifier;
	}

	/** Adds (or replaces) an archive known to the portal. */
	public synchronized void addArchive(AbstractComponentArchive archive) {
		archives.put(archive.getArchiveID(), archive);
	}

	synchronized AbstractComponentArchive findArchive(String archiveID) {
		return archives.get(archiveID);
	}

	synchronized void deleteArchive(String archiveID) {
		archives.remove(archiveID);
	}

	public synchronized AbstractComponentArchive getComponentArchive(String archiveID) throws DeploymentException {
		return archives.get(archiveID);
	}

	public synchronized List getMatchingComponentArchives(DescriptorID id) throws DeploymentException {
		List<AbstractComponentArchive> list = new ArrayList<AbstractComponentArchive>();
		for (AbstractComponentArchive archive : archives.values()) {
			if (archive.getDescriptor().getDescriptorID().matches(id)) {
				list.add(archive);
			}
		}
		return list;
	}

	public synchronized List getArchivesOfType(String componentType) {
		List<AbstractComponentArchive> list = new ArrayList<AbstractComponentArchive>();
		for (AbstractComponentArchive archive : archives.values()) {
			if (componentType.equals(archive.getType())) {
				list.add(archive);
			}
		}
		return list;
	}

	public synchronized void remove(AbstractComponentArchive archive) throws DeploymentException {
		archive.setDeployed(false);
		archives.remove(archive.getArchiveID());
	}

	/** Registers the class of a component management service provider. */
	private void loadSupportedMappings(String providerClassName) {
		if (!serviceProviderClasses.contains(providerClassName)) {
			serviceProviderClasses.add(providerClassName);
		}
	}

	public List<String> getServiceProviderClassNames() {
		return new ArrayList<String>(serviceProviderClasses);
	}

	private void logToFile(String operation) {
	}

	private final Map<String, ComponentManagementServiceProvider> providers = new LinkedHashMap<String, ComponentManagementServiceProvider>();

	/** The provider (made from the registered class names) that supports a component type, or null. */
	public synchronized ComponentManagementServiceProvider getServiceProviderForType(String componentType) {
		for (String className : serviceProviderClasses) {
			ComponentManagementServiceProvider provider = providers.get(className);
			if (provider == null) {
				try {
					provider = (ComponentManagementServiceProvider) Class.forName(className).getDeclaredConstructor()
							.newInstance();
				} catch (Exception e) {
					continue;
				}
				providers.put(className, provider);
			}
			if (java.util.Arrays.asList(provider.getSupportedComponentTypes()).contains(componentType)) {
				return provider;
			}
		}
		return null;
	}

	/** Exports an object through the provider of its UID type. */
	public AbstractComponentArchive getComponentArchive(com.epicentric.uid.UniquelyIdentifiable component,
			int majorVersion, int minorVersion, String build) throws DeploymentException {
		ComponentManagementServiceProvider provider = getServiceProviderForType(component.getUIDType());
		if (provider == null) {
			throw new ComponentTypeNotSupportedException("Export of " + component.getUIDType() + " is not supported");
		}
		return provider.getComponentArchive(component, majorVersion, minorVersion, build);
	}

	/** The deployed archive of a component, or null. */
	public synchronized AbstractComponentArchive getDeployedComponentArchive(String componentType, String componentID) {
		for (AbstractComponentArchive archive : archives.values()) {
			DescriptorID id = archive.getDescriptor().getDescriptorID();
			if (archive.isDeployed() && componentType.equals(id.getComponentType())
					&& componentID.equals(id.getComponentID())) {
				return archive;
			}
		}
		return null;
	}

	/** A new archive for a component, known to the portal, its configuration made by the type's provider. */
	public AbstractComponentArchive createComponentArchive(String componentType, String componentID, int majorVersion,
			int minorVersion, String build) throws DeploymentException {
		GenericComponentArchive archive = new GenericComponentArchive(componentType, componentID, majorVersion,
				minorVersion, build);
		addArchive(archive);
		return archive;
	}

	/** Stored archives of a type that are not deployed yet. */
	public synchronized List getArchivesNeedingDeployment(String componentType) {
		List<AbstractComponentArchive> list = new ArrayList<AbstractComponentArchive>();
		for (Object o : getArchivesOfType(componentType)) {
			if (!((AbstractComponentArchive) o).isDeployed()) {
				list.add((AbstractComponentArchive) o);
			}
		}
		return list;
	}

	/**
	 * Imports the archives of an uploaded file: each is stored, then deployed through the provider of its type in the
	 * phases it supports (1, 2, 4), templates first; PortalBean archives ("ModuleTypes") stay queued for deployment.
	 */
	public DeploymentLogList add(com.epicentric.deployment.file.FileComponentArchiveCarrier carrier) throws DeploymentException {
		DeploymentLogList logs = new DeploymentLogList();
		List<Object> all = new ArrayList<Object>(carrier.getAllArchives());
		// templates first: the styles and themes of the carrier use them
		all.sort(java.util.Comparator.comparing(o -> !"Templates".equals(((AbstractComponentArchive) o).getType())));
		for (Object o : all) {
			AbstractComponentArchive archive = (AbstractComponentArchive) o;
			DescriptorID id = archive.getDescriptor().getDescriptorID();
			String type = archive.getType();
			String title = (id.getTitle() != null) ? id.getTitle() : id.getComponentID();
			addArchive(archive);
			if ("ModuleTypes".equals(type)) {
				logs.add(type, new DeploymentLog(DeploymentLog.SUCCESS, type, title, "Queued for deployment"));
				continue;
			}
			try {
				ComponentManagementServiceProvider provider = getServiceProviderForType(type);
				if (provider == null) {
					throw new ComponentTypeNotSupportedException("No service provider for component type " + type);
				}
				int phases = provider.getSupportedDeploymentPhases(archive);
				for (int phase = 1; phase <= 4; phase <<= 1) {
					if ((phases & phase) != 0) {
						provider.clusterDeploymentRequest(archive, phase);
					}
				}
				archive.setDeployed(true);
				logs.add(type, new DeploymentLog(DeploymentLog.SUCCESS, type, title, "Deployed"));
			} catch (DeploymentException e) {
				logs.add(type, new DeploymentLog(DeploymentLog.FAILURE, type, title, e.getMessage()));
			}
		}
		return logs;
	}

	/**
	 * Packs archives, carriers, self-exporting service instances and portal objects (exported through the
	 * provider of their UID type) into one carrier.
	 */
	public ComponentArchiveCarrier exportComponents(List components, int flags) throws DeploymentException {
		GenericComponentArchiveCarrier carrier = new GenericComponentArchiveCarrier("export");
		for (Object o : components) {
			if (o instanceof AbstractComponentArchive || o instanceof ComponentArchiveCarrier) {
				carrier.add(o);
			} else if (o instanceof com.epicentric.services.internal.SelfExportingServiceConfiguration) {
				carrier.add(((com.epicentric.services.internal.SelfExportingServiceConfiguration) o).getComponentArchive());
			} else {
				carrier.add(getComponentArchive((com.epicentric.uid.UniquelyIdentifiable) o, 1, 0, "0"));
			}
		}
		return carrier;
	}
}
