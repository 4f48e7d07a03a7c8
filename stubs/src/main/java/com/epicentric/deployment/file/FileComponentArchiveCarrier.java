// Stand-in for Vignette Portal's com.epicentric.deployment.file.FileComponentArchiveCarrier (not the product): the archives read from an uploaded archive file
// (one archive: a zip with component.xml; several: a zip of such archives, entries ending ".car").
package com.epicentric.deployment.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.epicentric.deployment.AbstractComponentArchive;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.ComponentManagementServiceProvider;
import com.epicentric.deployment.DeploymentException;
import com.epicentric.deployment.DescriptorID;
import com.epicentric.deployment.sql.SQLComponentArchive;
import com.epicentric.deployment.sql.SQLComponentResource;
import com.epicentric.dom.DOMUtils;

public class FileComponentArchiveCarrier {
	private final List<AbstractComponentArchive> archives = new ArrayList<AbstractComponentArchive>();

	public FileComponentArchiveCarrier(File file) throws IOException, DeploymentException {
		InputStream in = new FileInputStream(file);
		try {
			read(in);
		} finally {
			in.close();
		}
	}

	public List getAllArchives() {
		return archives;
	}

	private void read(InputStream in) throws IOException, DeploymentException {
		ZipInputStream zip = new ZipInputStream(in);
		Element component = null;
		List<SQLComponentResource> resources = new ArrayList<SQLComponentResource>();
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			if (entry.isDirectory()) {
				continue;
			}
			byte[] bytes = readAll(zip);
			if (entry.getName().equals("component.xml")) {
				try {
					component = DOMUtils.getXMLDocumentFromStream(new ByteArrayInputStream(bytes)).getDocumentElement();
				} catch (Exception e) {
					throw new DeploymentException("Unreadable component.xml: " + e.getMessage());
				}
			} else if (entry.getName().endsWith(".car")) {
				read(new ByteArrayInputStream(bytes));
			} else {
				SQLComponentResource resource = new SQLComponentResource(entry.getName(), 3);
				resource.setContentAsStream(new ByteArrayInputStream(bytes));
				resources.add(resource);
			}
		}
		if (component != null) {
			DescriptorID id = new DescriptorID(component.getAttribute("component-type"), component.getAttribute("component-id"),
					toInt(component.getAttribute("major-version"), 1), toInt(component.getAttribute("minor-version"), 0),
					component.getAttribute("build"));
			if (component.hasAttribute("title")) {
				id.setTitle(component.getAttribute("title"));
			}
			SQLComponentArchive archive = new SQLComponentArchive(id.getComponentType() + ":" + id.getComponentID() + ":"
					+ id.getMajorVersion() + "." + id.getMinorVersion() + "." + id.getBuild(), id);
			for (SQLComponentResource resource : resources) {
				archive.addComponentResource(resource);
			}
			// the configuration, read back by the provider of the type
			Node detail = DOMUtils.getChild(component, "epideploy:detail");
			ComponentManagementServiceProvider provider = ComponentDeploymentManager.getInstance()
					.getServiceProviderForType(id.getComponentType());
			if (detail != null && provider != null) {
				archive.getDescriptor().setSpecialistConfiguration(provider.constructConfigurationFromNode(detail));
			}
			archives.add(archive);
		} else if (!resources.isEmpty()) {
			throw new DeploymentException("Not a component archive: no component.xml");
		}
	}

	private static int toInt(String text, int defaultValue) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
