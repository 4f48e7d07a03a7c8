// Stand-in for Vignette Portal's com.epicentric.users.UserGroupManager (not the product): the portal's groups by name, in memory.
package com.epicentric.users;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserGroupManager {
	private static final UserGroupManager DEFAULT = new UserGroupManager();
	private final Map<String, com.epicentric.user.UserGroup> groups = new LinkedHashMap<String, com.epicentric.user.UserGroup>();

	public static UserGroupManager getDefaultUserGroupManager() {
		return DEFAULT;
	}

	/** Adds a group under its name. */
	public synchronized void addGroup(String name, com.epicentric.user.UserGroup group) {
		groups.put(name, group);
	}

	/** The group with this name, or null. */
	public synchronized UserGroup getGroup(String name) {
		com.epicentric.user.UserGroup group = groups.get(name);
		return (group != null) ? new UserGroup(group.getUniqueID()) : null;
	}

	public synchronized com.epicentric.user.UserGroup getGroupEntity(String uniqueID) {
		for (com.epicentric.user.UserGroup group : groups.values()) {
			if (group.getUniqueID().equals(uniqueID)) {
				return group;
			}
		}
		return null;
	}
}
