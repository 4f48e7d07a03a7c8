/*
 * Reuses the inherited authorization import unchanged and overrides only the dependency list,
 * naming the page, menu, entity and theme list sections.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.authorization.XMLAuthorizationImporter;
import com.epicentric.deployment.XMLMasterImporter;

import java.util.Collection;
import java.util.HashSet;

public class XMLAuthorizationImporterNavItem extends XMLAuthorizationImporter {

    public XMLAuthorizationImporterNavItem(XMLMasterImporter masterImporter) {
        super(masterImporter);
    }

    public Collection getDependencies() {
        // A fresh set is built on each call, so a caller changing it cannot affect later calls.
        Collection responsibilities = new HashSet();
        responsibilities.add("page-list");
        responsibilities.add("menu-list");
        responsibilities.add("entity-list");
        responsibilities.add("theme-list");
        return responsibilities;
    }
}
