package org.milalix.util;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helpers of the data binding.
 */
public class SwiXUtil {

    private static final Log log = LogFactory.getLog(SwiXUtil.class);

    /**
     * @return the elements of an array or collection, the entries of a map
     * as rows (key, value), an empty array for null, else the object alone
     */
    public static Object[] getValues(Object data) {
        if (data == null) {
            return new Object[0];
        }
        if (data instanceof Object[]) {
            return (Object[]) data;
        }
        if (data instanceof Collection) {
            return ((Collection) data).toArray();
        }
        if (data instanceof Map) {
            Object[][] rows = new Object[((Map) data).size()][];
            Iterator entries = ((Map) data).entrySet().iterator();
            for (int i = 0; i < rows.length; i++) {
                Map.Entry entry = (Map.Entry) entries.next();
                rows[i] = new Object[] { entry.getKey(), entry.getValue() };
            }
            return rows;
        }
        if (data.getClass().isArray()) {
            Object[] result = new Object[Array.getLength(data)];
            for (int i = 0; i < result.length; i++) {
                result[i] = Array.get(data, i);
            }
            return result;
        }
        return new Object[] { data };
    }

    /**
     * @return the first descendant (depth first) of the given type, or null
     */
    public static Object searchChild(Class type, Component parent) {
        if (parent instanceof Container) {
            Component[] children = ((Container) parent).getComponents();
            for (int i = 0; i < children.length; i++) {
                if (type.isInstance(children[i])) {
                    return children[i];
                }
                Object result = searchChild(type, children[i]);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /** Comma separated values, trimmed. */
    public static String[] split(String values) {
        return split(values, ",");
    }

    public static String[] split(String values, String separator) {
        String[] result = values.split(java.util.regex.Pattern.quote(separator), -1);
        for (int i = 0; i < result.length; i++) {
            result[i] = result[i].trim();
        }
        return result;
    }

    public static Class[] splitToClass(String values) {
        String[] names = split(values);
        Class[] result = new Class[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = getClassFromString(names[i]);
        }
        return result;
    }

    public static boolean[] splitToBoolean(String values) {
        String[] names = split(values);
        boolean[] result = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = Boolean.valueOf(names[i]).booleanValue();
        }
        return result;
    }

    /**
     * @return the class of that name (java.lang may be left out), null when
     * the name is empty or unknown
     */
    public static Class getClassFromString(String name) {
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        name = name.trim();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(name, true, cl);
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName("java.lang." + name, true, cl);
            } catch (ClassNotFoundException e2) {
                log.warn("unknown class " + name);
                return null;
            }
        }
    }
}
