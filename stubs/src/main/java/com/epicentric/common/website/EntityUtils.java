// Stand-in for Vignette Portal's com.epicentric.common.website.EntityUtils (not the product).
package com.epicentric.common.website;

import com.epicentric.entity.Entity;
import com.epicentric.user.User;
import com.epicentric.users.UserGroupManager;

public class EntityUtils {
	public static Entity getGroup(String uniqueID) {
		return UserGroupManager.getDefaultUserGroupManager().getGroupEntity(uniqueID);
	}

	public static boolean isMember(User user, Entity group) {
		return group != null && user.isMemberOf(group);
	}

	public static boolean isSystemAdminUser(User user) {
		return user != null && user.isSystemAdminUser();
	}

	public static String getLogName(User user) {
		return (user != null) ? user.getLogName() : null;
	}
}
