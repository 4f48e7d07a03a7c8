// Stand-in for Vignette Portal's com.epicentric.repository.CannotLoadRepositoryElementReferenceException (not the product): a shared element reference could not be loaded.
package com.epicentric.repository;

public class CannotLoadRepositoryElementReferenceException extends RepositoryException {
	public CannotLoadRepositoryElementReferenceException(String message) {
		super(message);
	}

	public CannotLoadRepositoryElementReferenceException(Throwable cause) {
		super(cause);
	}
}
