// Stand-in for Vignette Portal's com.epicentric.uid.internal.UIDRegistry (not the product): every portal object by UID, in memory; the managers read it.
package com.epicentric.uid.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.epicentric.uid.UIDException;
import com.epicentric.uid.UIDNotFoundException;
import com.epicentric.uid.UniquelyIdentifiable;

public class UIDRegistry extends com.epicentric.uid.UIDRegistry {
	private static final UIDRegistry INSTANCE = new UIDRegistry();
	private final Map<String, UniquelyIdentifiable> objects = new LinkedHashMap<String, UniquelyIdentifiable>();
	private final Set<String> systemUIDs = new HashSet<String>();
	private final Set<String> hiddenUIDs = new HashSet<String>();

	public static UIDRegistry getInstance() {
		return INSTANCE;
	}

	/** Fails for an object without UID. */
	public synchronized void registerUID(UniquelyIdentifiable object) throws UIDException {
		if (object.getUID() == null) {
			throw new UIDException("No UID: " + object);
		}
		objects.put(object.getUID(), object);
	}

	public synchronized void unregisterUID(String uid) {
		objects.remove(uid);
	}

	public synchronized UniquelyIdentifiable getObjectFromUID(String uid) throws UIDNotFoundException {
		UniquelyIdentifiable object = (uid != null) ? objects.get(uid) : null;
		if (object == null) {
			throw new UIDNotFoundException(uid);
		}
		return object;
	}

	/** All registered objects of a UID type, in registration order. */
	public synchronized <T> List<T> getObjectsOfType(String uidType, Class<T> cls) {
		List<T> list = new ArrayList<T>();
		for (UniquelyIdentifiable object : objects.values()) {
			if (uidType.equals(object.getUIDType()) && cls.isInstance(object)) {
				list.add(cls.cast(object));
			}
		}
		return list;
	}

	/** Marks an object as shipped with the portal (system) or not. */
	public synchronized void setSystem(UniquelyIdentifiable object, boolean system) {
		if (system) {
			systemUIDs.add(object.getUID());
		} else {
			systemUIDs.remove(object.getUID());
		}
	}

	/** Marks an object as shown in the console or hidden. */
	public synchronized void setVisible(UniquelyIdentifiable object, boolean visible) {
		if (visible) {
			hiddenUIDs.remove(object.getUID());
		} else {
			hiddenUIDs.add(object.getUID());
		}
	}

	public synchronized boolean isSystem(UniquelyIdentifiable object) {
		return systemUIDs.contains(object.getUID());
	}

	public synchronized boolean isVisible(UniquelyIdentifiable object) {
		return !hiddenUIDs.contains(object.getUID());
	}

	/** All registered objects of a class, in registration order. */
	public synchronized <T> List<T> getObjectsOfClass(Class<T> cls) {
		List<T> list = new ArrayList<T>();
		for (UniquelyIdentifiable object : objects.values()) {
			if (cls.isInstance(object)) {
				list.add(cls.cast(object));
			}
		}
		return list;
	}
}
