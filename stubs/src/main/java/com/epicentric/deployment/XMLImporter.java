// Stand-in for Vignette Portal's com.epicentric.deployment.XMLImporter (not the product): imports the XML elements it is responsible for.
package com.epicentric.deployment;

import java.util.Collection;

import org.w3c.dom.Node;

public interface XMLImporter {
	/** Names of the elements this importer reads. */
	Collection getResponsibilities();

	/** Names of the elements that must be imported first. */
	Collection getDependencies();

	void importObject(Node node) throws ImportException;
}
