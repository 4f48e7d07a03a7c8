// Stand-in for Vignette Portal's com.epicentric.repository.CannotDeleteRepositoryElementReferenceException (not the product): a shared element reference could not be deleted.
package com.epicentric.repository;

public class CannotDeleteRepositoryElementReferenceException extends RepositoryException {
	public CannotDeleteRepositoryElementReferenceException(String message) {
		super(message);
	}

	public CannotDeleteRepositoryElementReferenceException(Throwable cause) {
		super(cause);
	}
}
