// Stand-in for Vignette Portal's com.epicentric.entity.EntityType (not the product): "user" or "usergroup".
package com.epicentric.entity;

public class EntityType {
	public static final EntityType USER = new EntityType("user");
	public static final EntityType USER_GROUP = new EntityType("usergroup");
	private final String id;

	public EntityType(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}
}
