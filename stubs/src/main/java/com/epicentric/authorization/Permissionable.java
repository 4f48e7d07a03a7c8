// Stand-in for Vignette Portal's com.epicentric.authorization.Permissionable (not the product): an object permissions are granted on.
package com.epicentric.authorization;

import com.epicentric.uid.UniquelyIdentifiable;

public interface Permissionable extends UniquelyIdentifiable {
}
