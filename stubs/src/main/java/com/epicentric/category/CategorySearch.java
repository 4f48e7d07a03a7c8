// Stand-in for Vignette Portal's com.epicentric.category.CategorySearch (not the product): which categories below a start category hold some objects.
package com.epicentric.category;

import com.epicentric.uid.UniquelyIdentifiable;

public class CategorySearch {
	private Category startingFrom;
	private UniquelyIdentifiable[] objects = new UniquelyIdentifiable[0];

	public void setStartingFrom(Category startingFrom) {
		this.startingFrom = startingFrom;
	}

	public Category getStartingFrom() {
		return startingFrom;
	}

	public void setUniquelyIdentifiables(UniquelyIdentifiable[] objects) {
		this.objects = objects;
	}

	public UniquelyIdentifiable[] getUniquelyIdentifiables() {
		return objects;
	}
}
