// Stand-in for Vignette Portal's com.epicentric.deployment.XMLMasterExporter (not the product): hands each object to every exporter and joins their XML.
package com.epicentric.deployment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLMasterExporter {
	/** Name of the root element of the exported XML. */
	public static final String ROOT_NODE = "menu";
	private final Document document;
	private final int majorVersion;
	private final int minorVersion;
	private final String build;
	private final int exportType;
	private final String siteUID;
	private final List<XMLExporter> exporters = new ArrayList<XMLExporter>();
	private final Set<Object> i18nObjects = new LinkedHashSet<Object>();
	private final DeploymentLogger logger = new DeploymentLogger("XMLMasterExporter");

	public XMLMasterExporter(Document document, int majorVersion, int minorVersion, String build, int exportType) {
		this(document, majorVersion, minorVersion, build, exportType, null);
	}

	public XMLMasterExporter(Document document, int majorVersion, int minorVersion, String build, int exportType,
			String siteUID) {
		this.document = document;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.build = build;
		this.exportType = exportType;
		this.siteUID = siteUID;
	}

	public void add(XMLExporter exporter) {
		exporters.add(exporter);
	}

	/** Adds an exporter by class name (a constructor taking the master exporter); unknown classes are logged and skipped. */
	public void add(String exporterClassName) {
		try {
			add((XMLExporter) Class.forName(exporterClassName).getConstructor(XMLMasterExporter.class).newInstance(this));
		} catch (Exception e) {
			logger.log(2, e, "Exporter", exporterClassName, null, null);
		}
	}

	private Collection getExporters() {
		return exporters;
	}

	public void exportObject(Object object) {
		if (object == null) {
			return;
		}
		for (XMLExporter exporter : new ArrayList<XMLExporter>(exporters)) {
			exporter.exportObject(object);
		}
	}

	/** Exports the object; with i18n its localized texts go into the archive too. */
	public void exportObject(Object object, boolean i18n) {
		if (i18n && object != null) {
			i18nObjects.add(object);
		}
		exportObject(object);
	}

	public Collection getI18NObjects() {
		return i18nObjects;
	}

	public Collection getExportedObjects() {
		Collection result = new LinkedHashSet();
		for (XMLExporter exporter : exporters) {
			result.addAll(exporter.getExportedObjects());
		}
		return result;
	}

	/** The root element holding each exporter's XML. */
	public Node getNode() {
		Element root = document.createElement(ROOT_NODE);
		for (XMLExporter exporter : exporters) {
			Node node = exporter.getNode();
			if (node != null) {
				root.appendChild(node);
			}
		}
		return root;
	}

	public Document getDocument() {
		return document;
	}

	public DeploymentLogger getDeploymentLogger() {
		return logger;
	}

	public String getSiteUID() {
		return siteUID;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public String getBuild() {
		return build;
	}

	public int getExportType() {
		return exportType;
	}
}
