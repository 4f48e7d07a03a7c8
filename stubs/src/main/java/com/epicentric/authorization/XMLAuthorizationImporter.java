// Stand-in for Vignette Portal's com.epicentric.authorization.XMLAuthorizationImporter (not the product): grants the permissions of an "authorization-list".
package com.epicentric.authorization;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

import com.epicentric.common.AuthorizationDictionary;
import com.epicentric.common.website.EntityUtils;
import com.epicentric.deployment.ImportException;
import com.epicentric.deployment.XMLImporterBase;
import com.epicentric.deployment.XMLMasterImporter;
import com.epicentric.dom.DOMUtils;
import com.epicentric.entity.Entity;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;

public class XMLAuthorizationImporter extends XMLImporterBase {
	public XMLAuthorizationImporter(XMLMasterImporter masterImporter) {
		super(masterImporter);
	}

	public Collection getResponsibilities() {
		return Collections.singleton("authorization-list");
	}

	public Collection getDependencies() {
		return Collections.EMPTY_LIST;
	}

	public void importObject(Node node) throws ImportException {
		for (Node a = node.getFirstChild(); a != null; a = a.getNextSibling()) {
			if (!"authorization".equals(a.getNodeName())) {
				continue;
			}
			String uid = DOMUtils.getChildValue(a, "permissionable-uid");
			try {
				UniquelyIdentifiable target = UIDRegistry.getInstance().getObjectFromUID(uid);
				Entity principal = EntityUtils.getGroup(DOMUtils.getChildValue(a, "principal-id"));
				String contextUID = DOMUtils.getChildValue(a, "context-uid");
				AuthorizationContext context = AuthorizationDictionary.SYSTEM_CONTEXT.getUID().equals(contextUID)
						? AuthorizationDictionary.SYSTEM_CONTEXT
						: (AuthorizationContext) UIDRegistry.getInstance().getObjectFromUID(contextUID);
				if (!(target instanceof Permissionable) || !(principal instanceof Principal)) {
					throw new ImportException("Cannot grant on " + uid);
				}
				AuthorizationManager.getAuthorizationManager().grant((Permissionable) target, (Principal) principal,
						new Permission(DOMUtils.getChildValue(a, "permission")), context);
				getLogger().logSuccess("Permissions", uid, null);
			} catch (UIDException e) {
				getLogger().logFailure(e, "Permissions", uid, null, null);
			}
		}
	}
}
