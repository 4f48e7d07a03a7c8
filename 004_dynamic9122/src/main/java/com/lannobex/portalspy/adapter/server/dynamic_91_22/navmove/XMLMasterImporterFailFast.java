/*
 * Master importer that holds a site UID given at construction and dispatches one section key at a
 * time. invokeImporter finds every node named by the key and hands each one to every registered
 * importer that lists that key among its responsibilities. It catches nothing, so an
 * ImportException from any importer stops the remaining nodes and importers at once.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.deployment.ImportException;
import com.epicentric.deployment.XMLImporter;
import com.epicentric.deployment.XMLMasterImporter;
import com.epicentric.dom.DOMUtils;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLMasterImporterFailFast extends XMLMasterImporter {
    private String siteUID;

    public XMLMasterImporterFailFast(String siteUID) {
        super();
        this.siteUID = siteUID;
    }

    void invokeImporter(Node node, String key) throws ImportException {
        final NodeList nodeList = DOMUtils.getNodesByName(node, key);
        for (Iterator i = this.getImporters().iterator(); i.hasNext();) {
            XMLImporter importer = (XMLImporter)i.next();
            // When two importers claim the same key, each imports every matching node. An importer
            // is run here only for the key it was called with.
            if (importer.getResponsibilities().contains(key)) {
                for (int j = 0; j < nodeList.getLength(); ++j) {
                    importer.importObject(nodeList.item(j));
                }
            }
        }
    }

    public String getSiteUID() {
        return this.siteUID;
    }
}
