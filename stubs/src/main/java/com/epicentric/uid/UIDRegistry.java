// Stand-in for Vignette Portal's com.epicentric.uid.UIDRegistry (not the product): the public face of the UID registry.
package com.epicentric.uid;

public abstract class UIDRegistry {
	public static com.epicentric.uid.internal.UIDRegistry getInstance() {
		return com.epicentric.uid.internal.UIDRegistry.getInstance();
	}

	public abstract UniquelyIdentifiable getObjectFromUID(String uid) throws UIDException;
}
