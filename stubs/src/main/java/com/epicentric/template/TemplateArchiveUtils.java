// Stand-in for Vignette Portal's com.epicentric.template.TemplateArchiveUtils (not the product): stores a template's or style's file
// (here: copies it below the portal web-app's templates folder, property "portal.webapp.path").
package com.epicentric.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import com.epicentric.common.Installation;
import com.epicentric.common.Props;

public class TemplateArchiveUtils {
	public static void addFileAssetToTemplateArchive(String templateID, File file) throws IOException {
		copy(file, new File(templateDir(templateID), file.getName()));
	}

	public static void addPrimaryFileToStyleArchive(String templateID, String styleID, File file, boolean rename)
			throws IOException {
		copy(file, new File(new File(templateDir(templateID), styleID), file.getName()));
	}

	public static void addFileAssetListToStyleArchive(String templateID, String styleID, List files) throws IOException {
		for (Object file : files) {
			copy((File) file, new File(new File(templateDir(templateID), styleID), ((File) file).getName()));
		}
	}

	private static File templateDir(String templateID) {
		String webapp = Props.getProperty("portal.webapp.path");
		File root = (webapp != null) ? new File(webapp) : new File(Installation.getInstallDir(), "web");
		return new File(new File(root, TemplateUtils.getTemplatesDefaultRelativePath()), templateID);
	}

	private static void copy(File from, File to) throws IOException {
		to.getParentFile().mkdirs();
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
