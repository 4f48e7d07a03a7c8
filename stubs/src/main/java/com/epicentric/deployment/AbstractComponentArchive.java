// Stand-in for Vignette Portal's com.epicentric.deployment.AbstractComponentArchive (not the product): a component archive (CAR) with its descriptor and resources.
package com.epicentric.deployment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.epicentric.common.Installation;
import com.epicentric.dom.DOMUtils;

public class AbstractComponentArchive {
	private final String archiveID;
	private final ComponentDescriptor descriptor;
	private final List<AbstractComponentResource> resources = new ArrayList<AbstractComponentResource>();
	private boolean deployed;

	/** The version of an archive's component. */
	public class Version {
		public int getMajor() {
			return descriptor.getDescriptorID().getMajorVersion();
		}

		public int getMinor() {
			return descriptor.getDescriptorID().getMinorVersion();
		}

		public String getBuild() {
			return descriptor.getDescriptorID().getBuild();
		}
	}

	public AbstractComponentArchive(String archiveID, DescriptorID descriptorID) {
		this.archiveID = archiveID;
		this.descriptor = new ComponentDescriptor(descriptorID);
	}

	public String getArchiveID() {
		return archiveID;
	}

	public ComponentDescriptor getDescriptor() {
		return descriptor;
	}

	public String getType() {
		return descriptor.getDescriptorID().getComponentType();
	}

	public Version getVersion() {
		return new Version();
	}

	public boolean isDeployed() {
		return deployed;
	}

	public void addComponentResource(AbstractComponentResource resource) {
		resources.add(resource);
	}

	public List getAllComponentResources() {
		return new ArrayList<AbstractComponentResource>(resources);
	}

	public List getComponentResources(int type) {
		List<AbstractComponentResource> list = new ArrayList<AbstractComponentResource>();
		for (AbstractComponentResource resource : resources) {
			if (resource.getType() == type) {
				list.add(resource);
			}
		}
		return list;
	}

	public AbstractComponentResource getComponentResource(String name, int type) {
		for (AbstractComponentResource resource : resources) {
			if (resource.getName().equals(name) && resource.getType() == type) {
				return resource;
			}
		}
		return null;
	}

	public void deploy() throws DeploymentException {
		for (AbstractComponentResource resource : resources) {
			resource.deploy();
		}
		deployed = true;
	}

	public void export(File file) throws IOException, DeploymentException {
		OutputStream out = new FileOutputStream(file);
		try {
			export(out);
		} finally {
			out.close();
		}
	}

	/** Writes the archive as a zip: component.xml plus the resources. */
	public void export(OutputStream out) throws IOException, DeploymentException {
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("component.xml"));
		zip.write(DOMUtils.saveToString(componentXML()).getBytes("UTF-8"));
		zip.closeEntry();
		byte[] buf = new byte[4096];
		for (AbstractComponentResource resource : resources) {
			zip.putNextEntry(new ZipEntry(resource.getName()));
			InputStream in = resource.getContentAsStream();
			int n;
			while ((n = in.read(buf)) > 0) {
				zip.write(buf, 0, n);
			}
			zip.closeEntry();
		}
		zip.finish();
	}

	/**
	 * The descriptor as the portal writes it (component-type, component-id, versions, title, description, portal version),
	 * the configuration as the provider of the type writes it in an epideploy:detail element (or none).
	 */
	private Element componentXML() throws DeploymentException {
		DescriptorID id = descriptor.getDescriptorID();
		Document doc = DOMUtils.createDocument();
		Element component = doc.createElementNS("http://www.epicentric.com/deployment", "epideploy:component");
		doc.appendChild(component);
		component.setAttribute("component-type", id.getComponentType());
		component.setAttribute("component-id", id.getComponentID());
		component.setAttribute("major-version", String.valueOf(id.getMajorVersion()));
		component.setAttribute("minor-version", String.valueOf(id.getMinorVersion()));
		component.setAttribute("build", id.getBuild());
		if (id.getTitle() != null) {
			component.setAttribute("title", id.getTitle());
		}
		if (id.getDescription() != null) {
			component.setAttribute("description", id.getDescription());
		}
		component.setAttribute("epi-version", Installation.getVersionOnly());
		component.setAttribute("epi-build", String.valueOf(Installation.getBuildNumber()));
		ComponentManagementServiceProvider provider = (descriptor.getSpecialistConfiguration() != null)
				? ComponentDeploymentManager.getInstance().getServiceProviderForType(getType()) : null;
		if (provider != null) {
			Element detail = doc.createElementNS("http://www.epicentric.com/deployment", "epideploy:detail");
			component.appendChild(detail);
			provider.addConfigurationToNode(this, detail);
		}
		return component;
	}

	void setDeployed(boolean deployed) {
		this.deployed = deployed;
	}
}
