// Stand-in for Vignette Portal's com.epicentric.deployment.XMLMasterImporter (not the product): runs the importers pass by pass, each once the elements it depends on are in.
package com.epicentric.deployment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.epicentric.dom.DOMUtils;

public class XMLMasterImporter {
	private final List<XMLImporter> importers = new ArrayList<XMLImporter>();
	private final DeploymentLogger logger = new DeploymentLogger("XMLMasterImporter");

	public XMLMasterImporter() {
	}

	public void add(XMLImporter importer) {
		importers.add(importer);
	}

	public Collection getImporters() {
		return Collections.unmodifiableCollection(importers);
	}

	public DeploymentLogger getDeploymentLogger() {
		return logger;
	}

	public Collection getImportedObjects() {
		List<Object> result = new ArrayList<Object>();
		for (XMLImporter importer : importers) {
			if (importer instanceof XMLImporterBase) {
				result.addAll(((XMLImporterBase) importer).getImportedObjects());
			}
		}
		return result;
	}

	/** Imports the elements under the node: an element kind goes once none of its importers' dependencies is pending. */
	public void importObject(Node node) throws ImportException {
		Map<String, Integer> pending = new LinkedHashMap<String, Integer>();
		for (XMLImporter importer : importers) {
			for (Object r : importer.getResponsibilities()) {
				Integer count = pending.get(r);
				pending.put((String) r, ((count != null) ? count : 0) + importer.getDependencies().size());
			}
		}
		while (!pending.isEmpty()) {
			List<String> ready = new ArrayList<String>();
			for (Map.Entry<String, Integer> e : pending.entrySet()) {
				if (e.getValue() <= 0) {
					ready.add(e.getKey());
				}
			}
			if (ready.isEmpty()) {
				throw new ImportException("Bad configuration of importers, stuck with " + pending.keySet());
			}
			for (String key : ready) {
				pending.remove(key);
				invokeImporter(node, key);
				for (XMLImporter importer : importers) {
					if (importer.getDependencies().contains(key)) {
						for (Object r : importer.getResponsibilities()) {
							Integer count = pending.get(r);
							if (count != null) {
								pending.put((String) r, count - 1);
							}
						}
					}
				}
			}
		}
	}

	/** Imports every element of the kind; a failing element is logged and the rest go on. */
	void invokeImporter(Node node, String key) throws ImportException {
		NodeList nodes = DOMUtils.getNodesByName(node, key);
		for (XMLImporter importer : importers) {
			if (importer.getResponsibilities().contains(key)) {
				for (int i = 0; i < nodes.getLength(); i++) {
					try {
						importer.importObject(nodes.item(i));
					} catch (ImportException e) {
						logger.logFailure(e, key, null, null, null);
					}
				}
			}
		}
	}
}
