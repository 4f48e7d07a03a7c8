// Stand-in for Vignette Portal's com.epicentric.repository.RepositoryElement (not the product): a portal object kept in a site's repository.
package com.epicentric.repository;

import com.epicentric.uid.UniquelyIdentifiable;

public interface RepositoryElement extends UniquelyIdentifiable {
}
