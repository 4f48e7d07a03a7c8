// Stand-in for Vignette Portal's com.epicentric.deployment.XMLImporterBase (not the product): an importer of a master importer, remembering what it imported.
package com.epicentric.deployment;

import java.util.Collection;
import java.util.LinkedHashSet;

public abstract class XMLImporterBase implements XMLImporter {
	private final XMLMasterImporter masterImporter;
	private final Collection<Object> importedObjects = new LinkedHashSet<Object>();

	public XMLImporterBase() {
		this(null);
	}

	public XMLImporterBase(XMLMasterImporter masterImporter) {
		this.masterImporter = masterImporter;
	}

	public XMLMasterImporter getMasterImporter() {
		return masterImporter;
	}

	public DeploymentLogger getLogger() {
		return (masterImporter != null) ? masterImporter.getDeploymentLogger() : DeploymentLogger.getDefaultLogger();
	}

	/** Not public: the master importer collects it. */
	Collection getImportedObjects() {
		return importedObjects;
	}
}
