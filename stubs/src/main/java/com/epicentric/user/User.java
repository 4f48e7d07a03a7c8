// Stand-in for Vignette Portal's com.epicentric.user.User (not the product): a portal user with its group memberships.
package com.epicentric.user;

import java.util.LinkedHashSet;
import java.util.Set;

import com.epicentric.authorization.Principal;
import com.epicentric.authorization.PrincipalSet;
import com.epicentric.entity.Entity;
import com.epicentric.entity.EntityType;

public class User implements Entity, Principal {
	private final String uniqueID;
	private final String logName;
	private final boolean systemAdmin;
	private final Set<UserGroup> groups = new LinkedHashSet<UserGroup>();

	public User(String uniqueID, String logName, boolean systemAdmin) {
		this.uniqueID = uniqueID;
		this.logName = logName;
		this.systemAdmin = systemAdmin;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public String getLogName() {
		return logName;
	}

	public EntityType getEntityType() {
		return EntityType.USER;
	}

	public boolean isSystemAdminUser() {
		return systemAdmin;
	}

	public void addToGroup(UserGroup group) {
		groups.add(group);
	}

	public boolean isMemberOf(Entity group) {
		return groups.contains(group);
	}

	public PrincipalSet getParentPrincipals(boolean recurse) {
		PrincipalSet set = new PrincipalSet();
		for (UserGroup group : groups) {
			set.add(group);
		}
		return set;
	}
}
