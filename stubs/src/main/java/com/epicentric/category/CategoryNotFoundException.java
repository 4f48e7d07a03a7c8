// Stand-in for Vignette Portal's com.epicentric.category.CategoryNotFoundException (not the product): no category for a URL.
package com.epicentric.category;

public class CategoryNotFoundException extends CategoryException {
	public CategoryNotFoundException(String message) {
		super(message);
	}

	public CategoryNotFoundException(Throwable cause) {
		super(cause);
	}
}
