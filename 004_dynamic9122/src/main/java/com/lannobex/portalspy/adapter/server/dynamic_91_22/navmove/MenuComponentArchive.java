/*
 * Packages a menu component as a JAR written to a caller's stream. Export first refreshes the
 * resources from the environment when needed, then writes a component.xml entry and one entry for
 * each exportable resource. writeComponentXML builds component.xml as a DOM: a root element
 * carrying the descriptor identity and the install version, elements for required and previous
 * components, and a detail element. The service provider looked up for the archive's type both
 * synchronizes the resources and fills that detail element, so export depends on that type having
 * a registered provider.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.common.Installation;
import com.epicentric.common.internal.ZipOutputStreamProtector;
import com.epicentric.deployment.AbstractComponentResource;
import com.epicentric.deployment.ArchiveException;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.ComponentDescriptor;
import com.epicentric.deployment.ComponentManagementServiceProvider;
import com.epicentric.deployment.DeploymentDBAgent;
import com.epicentric.deployment.DeploymentException;
import com.epicentric.deployment.DeploymentLogger;
import com.epicentric.deployment.DeploymentUtils;
import com.epicentric.deployment.DescriptorID;
import com.epicentric.deployment.GenericComponentArchive;
import com.epicentric.deployment.UnrecognizedNodeException;
import com.epicentric.dom.DOMUtils;
import com.epicentric.i18n.format.FormattableString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MenuComponentArchive extends GenericComponentArchive {

	@Override
	public void export(OutputStream os) throws ArchiveException, IOException {
		JarOutputStream jos = null;
		try {
			//this is how we update the resources before we write our constituents
			ComponentDeploymentManager manager = ComponentDeploymentManager.getInstance();
			ComponentManagementServiceProvider sp = manager.getServiceProviderForType(this.getType());
			// Resources are re-read from the environment only when the archive has no database
			// record yet or is recorded as deployed; otherwise the stored resources are exported
			// as they are.
			if ((!DeploymentDBAgent.doesArchiveExist(getArchiveID())) ||
			    (DeploymentDBAgent.isArchiveDeployed(this))) {
				sp.synchronizeResourcesFromEnvironment(this);
			}
			Manifest man = new Manifest();
			// The empty manifest is written by JarOutputStream ahead of every other entry.
			jos = new JarOutputStream(os, man);
			JarEntry jeComponent = new JarEntry("component.xml");
			jos.putNextEntry(jeComponent);
			// writeComponentXML closes the stream it is given through its PrintWriter, so the jar
			// stream is passed wrapped rather than directly; jos must stay open for closeEntry and
			// the resource entries that follow.
			writeComponentXML(sp, new ZipOutputStreamProtector(jos));
			jos.closeEntry();
			Iterator it = super.getAllComponentResources().iterator();
			while(it.hasNext()) {
				AbstractComponentResource res = (AbstractComponentResource)it.next();
				if (res.getAction() == 1) {
					//resources with action 1 are not exported
					continue;
				}
				// The entry name comes from both the resource name and its type, so two resources
				// with the same name but different types can map to different entries.
				String zipEntryName =
						DeploymentUtils.getZipEntryNameFromResourceName(res.getName(), res.getType());
				JarEntry je = new JarEntry(zipEntryName);
				jos.putNextEntry(je);
				//a resource without content is logged and left as an empty entry
				try {
					InputStream in = res.getContentAsStream();
					// Content is copied in 1024-byte chunks until read returns -1, so a resource
					// of 2500 bytes becomes writes of 1024, 1024 and 452 bytes.
					byte byteBuffer[] = new byte[1024];
					int numRead;
					while ((numRead = in.read(byteBuffer)) > -1) {
						jos.write(byteBuffer, 0, numRead);
						jos.flush();
					}
					in.close();
				} catch (ArchiveException ae) {
					DeploymentLogger.getDefaultLogger().log(
							2,
							this,
							new FormattableString(
									"PortalResource " + res.getName() + " content is empty",
									Locale.US));
				}
				je.setTime(res.getFileDate().getTime());
				jos.closeEntry();
			}
		} catch (UnrecognizedNodeException e) {
			throw new ArchiveException(e);
		} catch (DeploymentException e) {
			throw new ArchiveException(e);
		} finally {
			// Closing the JarOutputStream also closes the caller's stream os; an error on close is
			// swallowed so it cannot hide an exception already thrown.
			if (jos != null) {
				try {
					jos.close();
				} catch (java.io.IOException e) {
					//Ignore
				}
			}
		}
	}

	public MenuComponentArchive(String type, String componentID,
			int majorVersion, int minorVersion, String build) {
		super(type, componentID, majorVersion, minorVersion, build);
	}

	/**
	 * Serializes this archive's descriptor to out as UTF-8 component.xml and closes out when done.
	 */
	public void writeComponentXML(ComponentManagementServiceProvider provider, OutputStream out)
			throws java.io.IOException,
			com.epicentric.deployment.UnrecognizedNodeException {

		ComponentDescriptor descriptor = getDescriptor();
		DescriptorID descriptorID = descriptor.getDescriptorID();

		//create the component.xml header
		Document doc = DOMUtils.createDocument();

        Element root = DOMUtils.createElement(doc, "epideploy:component", null);
        doc.appendChild(root);

        Element detail = DOMUtils.createElement(doc, "epideploy:detail", null);
        // The detail element is filled here but appended to the root only at the end, so in the
        // output it follows every required and previous component element.
        provider.addConfigurationToNode(this, detail);

        // A null array means no dependencies. Each entry becomes an element with type, id, major
        // and minor version; the build is not written.
        DescriptorID[] required = descriptor.getRequiredComponents();
        if (required != null) {
	        for (int i = 0; i < required.length; i++) {
	              Element r = DOMUtils.createElement(doc, "epideploy:required-component", null);
	              r.setAttribute("component-type", required[i].getComponentType());
	              r.setAttribute("component-id", required[i].getComponentID());
	              r.setAttribute("major-version", String.valueOf(required[i].getMajorVersion()));
	              r.setAttribute("minor-version", String.valueOf(required[i].getMinorVersion()));
	              root.appendChild(r);
	        }
        }

        DescriptorID[] prev = descriptor.getPreviousComponents();
        if (prev != null) {
	        for (int i = 0; i < prev.length; i++) {
	              Element r = DOMUtils.createElement(doc, "epideploy:previous-component", null);
	              r.setAttribute("component-type", prev[i].getComponentType());
	              r.setAttribute("component-id", prev[i].getComponentID());
	              r.setAttribute("major-version", String.valueOf(prev[i].getMajorVersion()));
	              r.setAttribute("minor-version", String.valueOf(prev[i].getMinorVersion()));
	              root.appendChild(r);
	        }
        }
        // The component type is written as the fixed string "Menus", not taken from getType().
        root.setAttribute("component-type", "Menus");
        root.setAttribute("component-id", descriptorID.getComponentID());
        root.setAttribute("major-version", String.valueOf(descriptorID.getMajorVersion()));
        root.setAttribute("minor-version", String.valueOf(descriptorID.getMinorVersion()));
        root.setAttribute("build-version", descriptorID.getBuild());
        // Title and description are read after addConfigurationToNode has run, so any values it
        // set on the descriptor are the ones written.
        root.setAttribute("title", descriptorID.getTitle());
        root.setAttribute("description", descriptorID.getDescription());
        root.setAttribute("epi-version", Installation.getVersionOnly());
        root.setAttribute("epi-build", String.valueOf(Installation.getBuildNumber()));
        root.setAttribute("xmlns:epideploy",
        		"http://www.epicentric.com/deployment");
        root.appendChild(detail);

		PrintWriter writer = null;

        try {
			// The encoding matches the declaration printed on the next line; saveToString supplies
			// only the element tree.
			writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writer.print(DOMUtils.saveToString(doc.getDocumentElement()));
        }
        finally {
        	// Closing the writer flushes the XML and closes out as well.
        	if (writer != null) {
	        	writer.close();
        	}
        }
    }
}
