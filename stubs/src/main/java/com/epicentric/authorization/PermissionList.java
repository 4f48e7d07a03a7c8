// Stand-in for Vignette Portal's com.epicentric.authorization.PermissionList (not the product): permissions found by a query.
package com.epicentric.authorization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PermissionList {
	private final List<Permission> permissions = new ArrayList<Permission>();

	void add(Permission permission) {
		if (!permissions.contains(permission)) {
			permissions.add(permission);
		}
	}

	public Iterator iterator() {
		return permissions.iterator();
	}
}
