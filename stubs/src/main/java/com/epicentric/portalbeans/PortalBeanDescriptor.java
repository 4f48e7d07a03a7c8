// Stand-in for Vignette Portal's com.epicentric.portalbeans.PortalBeanDescriptor (not the product): a portal bean type read from its descriptor (PBD) file.
package com.epicentric.portalbeans;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

import com.epicentric.dom.DOMUtils;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;

public class PortalBeanDescriptor implements UniquelyIdentifiable {
	/** Descriptors loaded but not yet registered with the portal. */
	private static final Map<String, PortalBeanDescriptor> LOADED = new LinkedHashMap<String, PortalBeanDescriptor>();
	private final String descriptorID;
	private final String className;
	private String title;
	private String description;

	public PortalBeanDescriptor(String descriptorID, String className, String title, String description) {
		this.descriptorID = descriptorID;
		this.className = className;
		this.title = title;
		this.description = description;
	}

	public String getUID() {
		return descriptorID;
	}

	public String getUIDType() {
		return "ModuleTypes";
	}

	public String getDescriptorID() {
		return descriptorID;
	}

	public String getClassName() {
		return className;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/** Reads a PBD file: a root element with attributes id, class, title, description. */
	private static PortalBeanDescriptor loadDescriptor(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			Element root = DOMUtils.getXMLDocumentFromStream(in).getDocumentElement();
			PortalBeanDescriptor pbd = new PortalBeanDescriptor(root.getAttribute("id"), root.getAttribute("class"),
					root.getAttribute("title"), root.getAttribute("description"));
			synchronized (LOADED) {
				LOADED.put(pbd.getDescriptorID(), pbd);
			}
			return pbd;
		} finally {
			in.close();
		}
	}

	/** Registers the loaded descriptors with the portal. */
	private static void loadDescriptorsFromServer() throws UIDException {
		synchronized (LOADED) {
			for (PortalBeanDescriptor pbd : LOADED.values()) {
				UIDRegistry.getInstance().registerUID(pbd);
			}
			LOADED.clear();
		}
	}
}
