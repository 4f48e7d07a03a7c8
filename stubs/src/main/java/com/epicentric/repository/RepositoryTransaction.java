// Stand-in for Vignette Portal's com.epicentric.repository.RepositoryTransaction (not the product): repository changes applied together on commit.
package com.epicentric.repository;

import java.util.ArrayList;
import java.util.List;

public class RepositoryTransaction {
	private final List<RepositoryElementReference> added = new ArrayList<RepositoryElementReference>();

	void add(RepositoryElementReference rer) {
		added.add(rer);
	}

	public void commit() throws RepositoryException {
		RepositoryManager.getInstance().addReferences(added);
		added.clear();
	}
}
