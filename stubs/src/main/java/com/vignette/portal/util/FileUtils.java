// Stand-in for Vignette Portal's com.vignette.portal.util.FileUtils (not the product): file helpers.
package com.vignette.portal.util;

import java.io.File;

public class FileUtils {
	/** Deletes a file or a folder with its contents. */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** The last part of a path (either separator). */
	public static String getFileName(String path) {
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(i + 1);
	}
}
