// Stand-in for Vignette Portal's com.epicentric.category.CategoryManager (not the product): the categories registered in the UID registry.
package com.epicentric.category;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;

public class CategoryManager {
	private static final CategoryManager INSTANCE = new CategoryManager();

	public static CategoryManager getInstance() {
		return INSTANCE;
	}

	public Category getCategoryFromURL(String url) throws CategoryNotFoundException {
		for (Category category : UIDRegistry.getInstance().getObjectsOfType("Categories", Category.class)) {
			if (category.getURL().equals(url)) {
				return category;
			}
		}
		throw new CategoryNotFoundException(url);
	}

	/** The start category and those below it that hold any of the search's objects. */
	public Collection getCategories(CategorySearch search) {
		List<Category> found = new ArrayList<Category>();
		if (search.getStartingFrom() != null) {
			collect(search.getStartingFrom(), search.getUniquelyIdentifiables(), found);
		}
		return found;
	}

	private void collect(Category category, UniquelyIdentifiable[] objects, List<Category> found) {
		for (UniquelyIdentifiable o : objects) {
			if (category.hasMember(o.getUID()) && !found.contains(category)) {
				found.add(category);
			}
		}
		for (Category child : category.getChildren()) {
			collect(child, objects, found);
		}
	}
}
