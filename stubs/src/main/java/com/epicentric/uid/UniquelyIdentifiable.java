// Stand-in for Vignette Portal's com.epicentric.uid.UniquelyIdentifiable (not the product): a portal object with a UID and a UID type.
package com.epicentric.uid;

public interface UniquelyIdentifiable {
	String getUID();

	String getUIDType();
}
