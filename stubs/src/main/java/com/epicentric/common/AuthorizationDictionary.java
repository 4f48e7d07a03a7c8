// Stand-in for Vignette Portal's com.epicentric.common.AuthorizationDictionary (not the product): well-known authorization contexts.
package com.epicentric.common;

import com.epicentric.authorization.AuthorizationContext;

public class AuthorizationDictionary {
	public static final AuthorizationContext SYSTEM_CONTEXT = new AuthorizationContext() {
		public String getUID() {
			return "epi:system.context";
		}
	};
}
