// Stand-in for Vignette Portal's com.epicentric.entity.EntityPersistenceException (not the product).
package com.epicentric.entity;

public class EntityPersistenceException extends Exception {
	public EntityPersistenceException(String message) {
		super(message);
	}
}
