// Stand-in for Vignette Portal's com.epicentric.segment.internal.Segment (not the product): a user segment.
package com.epicentric.segment.internal;

import com.epicentric.uid.UniquelyIdentifiable;

public class Segment implements UniquelyIdentifiable {
	private final String uid;
	private final String title;
	private final String description;

	public Segment(String uid, String title, String description) {
		this.uid = uid;
		this.title = title;
		this.description = description;
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "Segment";
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
