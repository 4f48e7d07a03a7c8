// Stand-in for Vignette Portal's com.epicentric.deployment.DeploymentUtils (not the product): archive helpers.
package com.epicentric.deployment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import com.epicentric.uid.UIDException;
import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;

public class DeploymentUtils {
	/** Folder in a component archive for each resource type (index = type). */
	private static final String[] RESOURCE_FOLDERS = { "misc", "misc", "jsp", "web", "lib", "classes", "i18n" };

	public static byte[] getByteArrayFromInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static String getZipEntryNameFromResourceName(String name, int type) {
		String folder = (type >= 0 && type < RESOURCE_FOLDERS.length) ? RESOURCE_FOLDERS[type] : "misc";
		return folder + "/" + name;
	}

	/** Adds the object's title and description as an i18n resource (type 6) "<uid>.properties". */
	public static void addI18NResourcesForObject(AbstractComponentArchive archive, String uid) {
		Properties props = new Properties();
		try {
			UniquelyIdentifiable object = UIDRegistry.getInstance().getObjectFromUID(uid);
			for (String key : new String[] { "title", "description" }) {
				Method getter = object.getClass().getMethod("get" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
				Object value = getter.invoke(object);
				if (value != null) {
					props.setProperty(key, value.toString());
				}
			}
		} catch (UIDException e) {
			return;
		} catch (Exception e) {
			// objects without title or description keep what was found
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			props.store(out, uid);
			AbstractComponentResource resource = new AbstractComponentResource(uid + ".properties", 6);
			resource.setContentAsStream(new ByteArrayInputStream(out.toByteArray()));
			archive.addComponentResource(resource);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
