// Stand-in for Vignette Portal's com.epicentric.authorization.Permission (not the product): a named right (view, edit…).
package com.epicentric.authorization;

public class Permission {
	private final String name;

	public Permission(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean equals(Object o) {
		return o instanceof Permission && name.equals(((Permission) o).name);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
