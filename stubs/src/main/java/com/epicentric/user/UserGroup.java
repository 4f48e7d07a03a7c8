// Stand-in for Vignette Portal's com.epicentric.user.UserGroup (not the product): a group of users, as an entity.
package com.epicentric.user;

import com.epicentric.repository.RepositoryElement;
import java.util.Properties;

import com.epicentric.authorization.Principal;
import com.epicentric.authorization.PrincipalSet;
import com.epicentric.entity.Entity;
import com.epicentric.entity.EntityType;

public class UserGroup implements Entity, Principal, RepositoryElement {
	private final String uniqueID;
	private final Properties properties = new Properties();

	public UserGroup(String uniqueID, String name) {
		this.uniqueID = uniqueID;
		properties.setProperty("name", name);
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public EntityType getEntityType() {
		return EntityType.USER_GROUP;
	}

	public Object getProperty(String key) {
		return properties.getProperty(key);
	}

	public PrincipalSet getParentPrincipals(boolean recurse) {
		return new PrincipalSet();
	}

	public String getUID() {
		return uniqueID;
	}

	public String getUIDType() {
		return "UserGroups";
	}
}
