// Stand-in for Vignette Portal's com.epicentric.repository.RepositoryException (not the product): a repository operation failed.
package com.epicentric.repository;

public class RepositoryException extends Exception {
	public RepositoryException(String message) {
		super(message);
	}

	public RepositoryException(Throwable cause) {
		super(cause);
	}
}
