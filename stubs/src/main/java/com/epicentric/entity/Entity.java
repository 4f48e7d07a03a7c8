// Stand-in for Vignette Portal's com.epicentric.entity.Entity (not the product): a user or group.
package com.epicentric.entity;

public interface Entity {
	EntityType getEntityType();

	String getUniqueID();
}
