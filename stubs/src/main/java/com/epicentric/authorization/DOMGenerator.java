// Stand-in for Vignette Portal's com.epicentric.authorization.DOMGenerator (not the product): writes grants as "authorization" elements.
package com.epicentric.authorization;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.epicentric.deployment.DeploymentLogger;
import com.epicentric.entity.Entity;

public class DOMGenerator extends com.epicentric.deployment.DOMGenerator {
	public DOMGenerator(Document document, DeploymentLogger logger) {
		super(document, logger);
	}

	private void visitAuthorization(AuthorizationData data) {
		Element e = document.createElement("authorization");
		add(e, "permissionable-uid", data.permissionable.getUID());
		add(e, "principal-id", (data.principal instanceof Entity) ? ((Entity) data.principal).getUniqueID() : null);
		add(e, "permission", data.permission.getName());
		add(e, "context-uid", data.context.getUID());
		fragment.appendChild(e);
	}

	private void add(Element parent, String name, String text) {
		if (text != null) {
			Element e = document.createElement(name);
			e.appendChild(document.createTextNode(text));
			parent.appendChild(e);
		}
	}
}
