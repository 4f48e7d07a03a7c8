// Stand-in for Vignette Portal's com.epicentric.users.UserGroup (not the product): the legacy handle of a group, by name.
package com.epicentric.users;

public class UserGroup {
	private final String uniqueID;

	UserGroup(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public String getUniqueID() {
		return uniqueID;
	}
}
