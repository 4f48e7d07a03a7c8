// Stand-in for Vignette Portal's com.epicentric.authorization.AuthorizationData (not the product): one grant of a permission to a principal on an object in a context.
package com.epicentric.authorization;

class AuthorizationData {
	final Permissionable permissionable;
	final Principal principal;
	final Permission permission;
	final AuthorizationContext context;

	AuthorizationData(Permissionable permissionable, Principal principal, Permission permission,
			AuthorizationContext context) {
		this.permissionable = permissionable;
		this.principal = principal;
		this.permission = permission;
		this.context = context;
	}
}
