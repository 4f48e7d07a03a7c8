// Stand-in for Vignette Portal's com.epicentric.authorization.Principal (not the product): an entity that permissions are granted to.
package com.epicentric.authorization;

public interface Principal {
	PrincipalSet getParentPrincipals(boolean recurse) throws AuthorizationException;
}
