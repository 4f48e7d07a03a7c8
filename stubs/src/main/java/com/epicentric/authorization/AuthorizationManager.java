// Stand-in for Vignette Portal's com.epicentric.authorization.AuthorizationManager (not the product): permission grants, in memory.
package com.epicentric.authorization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuthorizationManager {
	private static final AuthorizationManager INSTANCE = new AuthorizationManager();
	private final List<AuthorizationData> grants = new ArrayList<AuthorizationData>();

	public static AuthorizationManager getAuthorizationManager() {
		return INSTANCE;
	}

	public synchronized void grant(Permissionable permissionable, Principal principal, Permission permission,
			AuthorizationContext context) {
		grants.add(new AuthorizationData(permissionable, principal, permission, context));
	}

	private synchronized PrincipalSet listPermittedPrincipals(Permissionable permissionable,
			AuthorizationContext context) {
		PrincipalSet set = new PrincipalSet();
		List<Principal> seen = new ArrayList<Principal>();
		for (AuthorizationData g : grants) {
			if (matches(g, permissionable, context) && !seen.contains(g.principal)) {
				seen.add(g.principal);
				set.add(g.principal);
			}
		}
		return set;
	}

	public synchronized PermissionList listPermissions(Permissionable permissionable, PrincipalSet principals,
			AuthorizationContext context) throws AuthorizationException {
		PermissionList list = new PermissionList();
		for (AuthorizationData g : grants) {
			for (Iterator i = principals.iterator(); i.hasNext();) {
				if (matches(g, permissionable, context) && g.principal.equals(i.next())) {
					list.add(g.permission);
				}
			}
		}
		return list;
	}

	private static boolean matches(AuthorizationData g, Permissionable permissionable, AuthorizationContext context) {
		return g.permissionable.getUID().equals(permissionable.getUID()) && g.context.getUID().equals(context.getUID());
	}
}
