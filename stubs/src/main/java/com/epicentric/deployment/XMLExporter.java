// Stand-in for Vignette Portal's com.epicentric.deployment.XMLExporter (not the product): exports objects of some classes as XML for a master exporter.
package com.epicentric.deployment;

import java.util.Collection;

import org.w3c.dom.Node;

public interface XMLExporter {
	Collection getExportableClasses();

	/** Takes the object if it is one this exporter handles (ignores others). */
	void exportObject(Object object);

	Collection getExportedObjects();

	/** The XML of everything exported. */
	Node getNode();

	ComponentArchiveCarrier getComponentArchiveCarrier();
}
