// Stand-in for Vignette Portal's com.epicentric.category.CategoryException (not the product): a category operation failed.
package com.epicentric.category;

public class CategoryException extends Exception {
	public CategoryException(String message) {
		super(message);
	}

	public CategoryException(Throwable cause) {
		super(cause);
	}
}
