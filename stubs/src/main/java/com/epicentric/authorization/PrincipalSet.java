// Stand-in for Vignette Portal's com.epicentric.authorization.PrincipalSet (not the product).
package com.epicentric.authorization;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class PrincipalSet {
	private final Set<Principal> principals = new LinkedHashSet<Principal>();

	public void add(Principal principal) {
		principals.add(principal);
	}

	public Iterator iterator() {
		return principals.iterator();
	}
}
