/*
 * Reflection helpers for three jobs: calling methods that may be private, by class or by class
 * name; copying every declared field of an object into a new instance; and turning an object's
 * public getters into a sorted map of prefixed string values. All invoke overloads end in
 * getDeclaredMethod plus setAccessible. propsFromFields finds property names through
 * gettableFields, which strips "get" and "is" from public method names.
 */
package com.lannobex.portalspy.adapter.shared.static015;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ReflectionUtils {
	/**
	 * Shared empty arrays for lookups and calls of methods that take no arguments.
	 */
	private final static Object[] NO_PARAMS = new Object[] {};
	private final static Class[] NO_PARAM_TYPES = new Class[] {};
	
	public static Object invoke(String classname, Object obj, String methodName)
			throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
		return invoke(classname, obj, methodName, NO_PARAM_TYPES, NO_PARAMS);
	}
	
	public static Object invoke(String classname, Object obj, String methodName, Class[] paramTypes, Object[] params) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, ClassNotFoundException {
	    Class clazz = Class.forName(classname);
	    return invoke(clazz, obj, methodName, paramTypes, params);
	}

	
	public static Object invoke(Class clazz, Object obj, String methodName, Class[] paramTypes, Object[] params) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// getDeclaredMethod sees only methods declared on clazz itself, so a method inherited from
		// a superclass throws NoSuchMethodException. setAccessible lets private methods run. For a
		// static method obj is ignored and may be null.
		Method method = clazz.getDeclaredMethod(methodName, paramTypes);
		method.setAccessible(true);
	    return method.invoke(obj, params);
	}
	
	public static Object invoke(Class clazz, Object obj, String methodName) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		Method method = clazz.getDeclaredMethod(methodName, NO_PARAM_TYPES);
		method.setAccessible(true);
	    return method.invoke(obj, NO_PARAMS);
	}
	/**
	 * NOTE: the bean's class needs an accessible no-arg constructor;
	 * all declared fields up the hierarchy are copied.
	 * 
	 * @param bean
	 * @return Object
	 */
	public static Object cloneBean(Object bean) {
		Object clone = null;
		Class clazz = bean.getClass();
		try {
			// newInstance needs an accessible no-arg constructor; on failure the stack trace is
			// printed and clone stays null.
			clone = clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		Class obj = clazz;
		// Walks from the bean's class up to, but not including, Object. Each field's reference is
		// copied as is, so the copy is shallow. A field whose set fails is skipped without notice.
		while (!obj.equals(Object.class)) {
			Field[] fields = obj.getDeclaredFields();
			for (int i=0; i < fields.length; i++) {
				fields[i].setAccessible(true);
				try {
					fields[i].set(clone, fields[i].get(bean));
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			}
			obj = obj.getSuperclass();
		}
		return clone;
	}
	
	public static Map propsFromFields(Class clazz,
			 Object obj,
			 String key, 
			 Set excludes) {
		// Names keep the case of the method name: getName() yields "Name". Because getMethods
		// includes Object.getClass, "Class" is always in the set unless it is excluded.
		Set fields = gettableFields(clazz);
		String prefix = null;
		if (fields.contains(key)) {
			try {
				Method getMethod = clazz.getMethod("get"+key, NO_PARAM_TYPES);
				getMethod.setAccessible(true);
				Object keyValue = getMethod.invoke(obj, NO_PARAMS);
				if (keyValue != null) prefix = keyValue.toString() + '.';
			} catch (NoSuchMethodException e1) {
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
		}
		if (prefix == null) prefix = key + '.';
		// Excludes must hold the stripped names, such as "Name". The key property itself is also
		// emitted unless it is excluded.
		if (excludes != null) fields.removeAll(excludes);
		Map results = new TreeMap();
		for (Iterator fieldIterator = fields.iterator(); fieldIterator.hasNext(); ) {
			String nextField = (String) fieldIterator.next();
			try {
				Method getMethod = null;
				// The "get" form is tried before the "is" form. A name that comes only from a
				// getter taking parameters, such as getFoo(int), finds neither method and is
				// skipped.
				try {
					getMethod = clazz.getMethod("get"+nextField, NO_PARAM_TYPES);
				} catch (NoSuchMethodException noget) {
					getMethod = clazz.getMethod("is"+nextField, NO_PARAM_TYPES);
				}
				getMethod.setAccessible(true);
				Object response = getMethod.invoke(obj, NO_PARAMS);
				// Null results are left out. The TreeMap keeps keys in sorted order, for example
				// "42.Name" before "42.Size".
				if (response != null) {
					results.put(prefix + nextField, response.toString());
				}
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		return results;
	}
	
	
	/**
	 * Uses getMethods, so inherited public methods count. The part after the prefix becomes the
	 * name, e.g. "isEmpty" with prefix "is" gives "Empty".
	 */
	private static Set accessorFields(Class clazz, String prefix) {
		Set fields = new HashSet();
		Method[] methods = clazz.getMethods();
		for (int i=0; i < methods.length; i++) {
			if (methods[i].getName().startsWith(prefix)) { 
				fields.add(methods[i].getName().substring(prefix.length()));
			}
		}
		return fields;
	}
	
	private static Set gettableFields(Class clazz) {
		// A new HashSet is built on each call, so propsFromFields may remove excluded names from
		// it without side effects.
		Set getters = accessorFields(clazz, "get");
		getters.addAll(accessorFields(clazz, "is"));
		return getters;
	}
}
