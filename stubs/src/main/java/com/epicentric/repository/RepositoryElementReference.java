// Stand-in for Vignette Portal's com.epicentric.repository.RepositoryElementReference (not the product): an element shared from a source repository to a target repository.
package com.epicentric.repository;

public class RepositoryElementReference {
	private final String repositoryElementUID;
	private final String sourceUID;
	private final String targetUID;

	public RepositoryElementReference(String repositoryElementUID, String sourceUID, String targetUID) {
		this.repositoryElementUID = repositoryElementUID;
		this.sourceUID = sourceUID;
		this.targetUID = targetUID;
	}

	public String getRepositoryElementUID() {
		return repositoryElementUID;
	}

	/** The repository sharing the element (its creator when source equals target). */
	public String getSourceUID() {
		return sourceUID;
	}

	public String getTargetUID() {
		return targetUID;
	}

	public boolean equals(Object o) {
		return o instanceof RepositoryElementReference && toString().equals(o.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public String toString() {
		return repositoryElementUID + ":" + sourceUID + "->" + targetUID;
	}
}
