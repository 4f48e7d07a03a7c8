// Stand-in for Vignette Portal's com.epicentric.category.Category (not the product): a category (addressed by an epicategory:// URL) holding objects by UID.
package com.epicentric.category;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.epicentric.uid.UniquelyIdentifiable;

public class Category implements UniquelyIdentifiable {
	private final String uid;
	private final String url;
	private final String title;
	private final Set<String> memberUIDs = new LinkedHashSet<String>();
	private final List<Category> children = new ArrayList<Category>();

	public Category(String uid, String url, String title) {
		this.uid = uid;
		this.url = url;
		this.title = title;
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "Categories";
	}

	public String getURL() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public void addMember(UniquelyIdentifiable object) {
		memberUIDs.add(object.getUID());
	}

	public boolean hasMember(String uid) {
		return memberUIDs.contains(uid);
	}

	public void addChild(Category child) {
		children.add(child);
	}

	public List<Category> getChildren() {
		return children;
	}
}
