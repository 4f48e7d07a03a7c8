// Stand-in for Vignette Portal's com.epicentric.entity.DOMGenerator (not the product): writes entities (groups) as "entity" elements.
package com.epicentric.entity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.epicentric.deployment.DeploymentLogger;

public class DOMGenerator extends com.epicentric.deployment.DOMGenerator {
	public DOMGenerator(Document document, DeploymentLogger logger) {
		super(document, logger);
	}

	public void visitEntity(Entity entity) {
		Element e = document.createElement("entity");
		e.setAttribute("id", entity.getUniqueID());
		e.setAttribute("type", entity.getEntityType().getID());
		fragment.appendChild(e);
		getLogger().logSuccess("Entities", entity.getUniqueID(), null);
	}
}
