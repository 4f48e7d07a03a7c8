// Stand-in for Vignette Portal's com.epicentric.deployment.XMLExporterBase (not the product): an exporter keeping its exported objects in order.
package com.epicentric.deployment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class XMLExporterBase implements XMLExporter {
	private final XMLMasterExporter masterExporter;
	private final List<Object> exportedObjects = new ArrayList<Object>();

	public XMLExporterBase(XMLMasterExporter masterExporter) {
		this.masterExporter = masterExporter;
	}

	public XMLMasterExporter getMasterExporter() {
		return masterExporter;
	}

	public DeploymentLogger getLogger() {
		return masterExporter.getDeploymentLogger();
	}

	public Collection getExportedObjects() {
		return exportedObjects;
	}

	protected void addExportedObject(Object object) {
		if (!exportedObjects.contains(object)) {
			exportedObjects.add(object);
		}
	}

	public ComponentArchiveCarrier getComponentArchiveCarrier() {
		return null;
	}
}
