// Stand-in for Vignette Portal's com.epicentric.entity.XMLEntityImporter (not the product): checks the groups of an "entity-list" exist (groups come from the user store here).
package com.epicentric.entity;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

import com.epicentric.common.website.EntityUtils;
import com.epicentric.deployment.ImportException;
import com.epicentric.deployment.XMLImporterBase;
import com.epicentric.deployment.XMLMasterImporter;
import com.epicentric.dom.DOMUtils;

public class XMLEntityImporter extends XMLImporterBase {
	public XMLEntityImporter(XMLMasterImporter masterImporter) {
		super(masterImporter);
	}

	public Collection getResponsibilities() {
		return Collections.singleton("entity-list");
	}

	public Collection getDependencies() {
		return Collections.EMPTY_LIST;
	}

	public void importObject(Node node) throws ImportException {
		for (Node e = node.getFirstChild(); e != null; e = e.getNextSibling()) {
			String id = DOMUtils.getAttribute(e, "id");
			if (!"entity".equals(e.getNodeName()) || id == null) {
				continue;
			}
			if (EntityUtils.getGroup(id) != null) {
				getLogger().logSuccess("Entities", id, null);
			} else {
				getLogger().logFailure(new ImportException("No group " + id), "Entities", id, null, null);
			}
		}
	}
}
