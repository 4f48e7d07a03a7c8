// Stand-in for Vignette Portal's com.epicentric.authorization.AuthorizationContext (not the product): where permissions apply (the system or a site).
package com.epicentric.authorization;

public interface AuthorizationContext {
	String getUID();
}
