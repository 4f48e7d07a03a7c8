// Stand-in for Vignette Portal's com.epicentric.deployment.ComponentArchiveCarrier (not the product): a named bundle of component archives and nested carriers.
package com.epicentric.deployment;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public interface ComponentArchiveCarrier {
	String getName();

	/** Adds an archive or a nested carrier. */
	void add(Object archiveOrCarrier);

	Object get(int index);

	int size();

	Iterator iterator();

	/** Every archive, nested carriers flattened. */
	List getAllArchives();

	List getArchivesByType(String componentType);

	/** Writes the carrier as a zip of archives. */
	void export(File file) throws IOException, DeploymentException;
}
