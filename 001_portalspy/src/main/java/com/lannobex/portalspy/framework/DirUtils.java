/*
 * Defines a fixed layout of per-user folders under a hidden directory in the user's home and
 * prepares it once, in a static block that runs on first use of the class. That block copies an
 * older hidden directory over when no derby dir exists yet, creates missing folders, deletes or
 * moves legacy version-control folders, unpacks a bundled ant.zip in a bundled launch when needed,
 * and empties the temp and exploded folders. The getters return the fixed File objects.
 * getBundledLaunchDir and getClassLocation compute paths at call time from system properties and
 * the class loader.
 */
package com.lannobex.portalspy.framework;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirUtils {

	private static final File PORTALSPY_DIR = new File(System.getProperty("user.home") + File.separator + ".portalspy");
	private static final File SITERISE_DIR = new File(System.getProperty("user.home") + File.separator + ".siterise");
	private static final File ADAPTER_DIR = new File(SITERISE_DIR + File.separator + "adapter");
	private static final File DERBY_DIR = new File(SITERISE_DIR + File.separator + "derby");
	private static final File LIBRARY_DIR = new File(SITERISE_DIR + File.separator + "library");
	private static final File TEMP_DIR = new File(SITERISE_DIR + File.separator + "tmp");
	private static final File CERTS_DIR = new File(SITERISE_DIR + File.separator + "certs");
	private static final File ANT_DIR = new File(SITERISE_DIR, "ant");
	/**
	 * Uses ant.bat when os.name starts with Windows, otherwise the plain ant script, under
	 * ant/bin.
	 */
	private static final File ANT_EXEC = new File(ANT_DIR.getPath() + File.separator + "bin" + File.separator + (System.getProperty("os.name").startsWith("Windows") ? "ant.bat" : "ant"));
	private static final File PATCH_DIR = new File(SITERISE_DIR, "patch");
	private static final File SVN_DIR = new File(SITERISE_DIR, "svn");
	private static final File SVN_REPO_DIR = new File(SVN_DIR, "repo");
	private static final File SVN_WORKING_DIR = new File(SVN_DIR, "working");
	private static final File SVN_CONFIG_DIR = new File(SVN_DIR, "config");
	private static final File LEGACY_SVN_REPO_DIR = new File(SITERISE_DIR, "svnrepo");
	private static final File LEGACY_SVN_WORKING_DIR = new File(SITERISE_DIR, "svnwork");
	private static final File LEGACY_SVN_WORKING_DIR_2 = new File(SVN_DIR, "workingdir");
	/**
	 * Only the presence of this property marks a bundled launch; its value is not read here.
	 */
	public static final String BUNDLED_LAUNCH_PROP = "siterise.bundledLaunch";
	private static final File EXPLODED_DIR = new File(SITERISE_DIR, "exploded");
	private static final Log LOG = LogFactory.getLog(DirUtils.class);

	static {
		// Any exception stops the remaining steps and is only logged, so folders later in the
		// sequence may not exist.
		try {
			// Runs only while the derby dir is missing, and the steps below create it, so the copy
			// happens at most on the first start.
			if (!DERBY_DIR.exists() && PORTALSPY_DIR.exists()) {
				FileUtils.copyDirectory(PORTALSPY_DIR, SITERISE_DIR);
			}
			SITERISE_DIR.mkdirs();
			if (!ADAPTER_DIR.exists()) {
				ADAPTER_DIR.mkdir();
			}
			if (!DERBY_DIR.exists()) {
				DERBY_DIR.mkdir();
			}
			if (!LIBRARY_DIR.exists()) {
				LIBRARY_DIR.mkdir();
			}
			if (!CERTS_DIR.exists()) {
				CERTS_DIR.mkdir();
			}
			if (!PATCH_DIR.exists()) {
				PATCH_DIR.mkdir();
			}
			if (LEGACY_SVN_REPO_DIR.exists()) {
				FileUtils.deleteDirectory(LEGACY_SVN_REPO_DIR);
			}
			if (LEGACY_SVN_WORKING_DIR.exists()) {
				FileUtils.deleteDirectory(LEGACY_SVN_WORKING_DIR);
			}
			// The older working dir is moved rather than deleted, and only when the new location
			// is free, so its contents carry over.
			if (LEGACY_SVN_WORKING_DIR_2.exists() && !SVN_WORKING_DIR.exists()) {
				FileUtils.moveDirectory(LEGACY_SVN_WORKING_DIR_2, SVN_WORKING_DIR);
			}
			if (!SVN_REPO_DIR.exists()) {
				SVN_REPO_DIR.mkdirs();
			}
			if (!SVN_WORKING_DIR.exists()) {
				SVN_WORKING_DIR.mkdirs();
			}
			if (!SVN_CONFIG_DIR.exists()) {
				SVN_CONFIG_DIR.mkdirs();
			}
			if (!ANT_DIR.exists()) {
				ANT_DIR.mkdir();
			}
			// Compared below with ant.zip's time: a newer bundle or an empty ant dir causes a
			// fresh unpack.
			long antupdated = ANT_DIR.lastModified();
			// ant.zip is looked for in a pkg folder beside the location of the logging library's
			// class, with the jar name trimmed.
			File bundledir = new File(getClassLocation(Log.class, true), "pkg");
			File antbundle = new File(bundledir, "ant.zip");
			if (System.getProperty(BUNDLED_LAUNCH_PROP) != null && (ANT_DIR.listFiles().length == 0 || antbundle.lastModified() > antupdated)) {
				File antlibdir = new File(ANT_DIR, "lib");
				if (antlibdir.exists()) {
					java.util.Date now = new java.util.Date();
					// An existing lib folder is renamed with the current epoch milliseconds as a
					// suffix, e.g. lib.<millis>, so the unzip writes into a fresh lib.
					antlibdir.renameTo(new File(ANT_DIR, "lib." + Long.toString(now.getTime())));
				}
				com.lannobex.portalspy.adapter.shared.static015.FileUtils.unzipFile(new ZipFile(antbundle), ANT_DIR);
				if (!ANT_EXEC.canExecute()) {
					ANT_EXEC.setExecutable(true, false);
				}
				// Files whose names start with these two prefixes, found in the folder that holds
				// pkg, are copied into ant's lib folder.
				for (File f : bundledir.getParentFile().listFiles()) {
					if (f.getName().startsWith("alusutro") || f.getName().startsWith("synthetica")) {
						File target = new File(antlibdir, f.getName());
						com.lannobex.portalspy.adapter.shared.static015.FileUtils.copyFile(f.getAbsolutePath(), target.getAbsolutePath());
					}
				}
			}
			File javaExec = getJavaExecutable();
			if (!javaExec.canExecute()) {
				javaExec.setExecutable(true, false);
			}
			// The temp and exploded dirs are emptied and recreated on each class load, so nothing
			// placed there outlives a run.
			com.lannobex.portalspy.adapter.shared.static015.FileUtils.deleteDirectory(TEMP_DIR);
			com.lannobex.portalspy.adapter.shared.static015.FileUtils.deleteDirectory(EXPLODED_DIR);
			TEMP_DIR.mkdir();
			EXPLODED_DIR.mkdir();

		} catch (Exception e) {
			LOG.error(e);
		}
	}

	public static File getAntDir() {
		return ANT_DIR;
	}

	/**
	 * Returns the patch folder beside the bundled launch dir, or null when this is not a bundled
	 * launch or that folder is absent.
	 */
	public static File getBundledPatchDir() {
		File retval = getBundledLaunchDir();
		if (retval != null) {
			File patchdir = new File(retval.getParentFile(), "Siterise.patch");
			retval = patchdir.exists() ? patchdir : null;
		}
		return retval;
	}

	/**
	 * Builds java.home/bin/java, adding .exe on Windows; the static block makes it executable for
	 * all users when it is not.
	 */
	public static File getJavaExecutable() {
		String path = System.getProperty("java.home");
		path += File.separator + "bin" + File.separator + "java";
		if (System.getProperty("os.name").startsWith("Windows")) {
			path += ".exe";
		}
		return new File(path);
	}

	/**
	 * Null unless the bundled-launch property is set. On Mac it goes two levels above the folder
	 * holding this class; elsewhere it is the parent of the working directory, e.g. /app/bin gives
	 * /app.
	 */
	public static File getBundledLaunchDir() {
		File retval = null;
		if (System.getProperty(BUNDLED_LAUNCH_PROP) != null) {
			String osName = System.getProperty("os.name");
			if (osName.startsWith("Mac")) {
				File classDir = getClassLocation(DirUtils.class, true);
				LOG.debug("class loc: " + classDir);
				if (classDir != null) {
					classDir = classDir.getParentFile();
					if (classDir != null) {
						classDir = classDir.getParentFile();
						retval = classDir;
					}
				}
			} else {
				File userdir = new File(System.getProperty("user.dir"));
				if (userdir != null) {
					retval = userdir.getParentFile();
				}
			}
		}
		return retval;
	}

	public static File getAdapterDir() {
		return ADAPTER_DIR;
	}

	public static File getDerbyDir() {
		return DERBY_DIR;
	}

	public static File getLibraryDir() {
		return LIBRARY_DIR;
	}

	public static File getTempDir() {
		return TEMP_DIR;
	}

	public static File getCertsDir() {
		return CERTS_DIR;
	}

	public static File getExplodedDir() {
		return EXPLODED_DIR;
	}

	public static File getSvnRepoDir() {
		return SVN_REPO_DIR;
	}

	public static File getSvnWorkingDir() {
		return SVN_WORKING_DIR;
	}

	public static File getSvnConfigDir() {
		return SVN_CONFIG_DIR;
	}

	public static File getPatchDir() {
		return PATCH_DIR;
	}

	public static File getAntExecutable() {
		return ANT_EXEC;
	}

	/**
	 * Turns the class's resource URL into a file path. For jar:file:/a/b.jar!/x/Y.class it yields
	 * /a/b.jar, then /a when trimJar is true; for a loose class file it yields the folder holding
	 * the .class file. Returns null when the resource is not found.
	 */
	public static File getClassLocation(Class cls, boolean trimJar) {
		ClassLoader loader;
		// Classes from the bootstrap loader report a null loader, so the system loader is asked
		// instead.
		if ((loader = cls.getClassLoader()) == null)
			loader = ClassLoader.getSystemClassLoader();
		URL resourceUrl;
		if ((resourceUrl = loader.getResource(cls.getName().replace('.',
				'/') + ".class")) == null)
			return null;
		String externalForm = resourceUrl.toExternalForm();
		String lowerForm = externalForm.toLowerCase();
		// strip "jar:" and "file:/" prefixes until a plain path remains
		while(lowerForm.startsWith("jar:") || lowerForm.startsWith("file:/")) {
			if(lowerForm.startsWith("jar:")) {
				if(lowerForm.indexOf("!/") != -1) {
					externalForm = externalForm.substring("jar:".length(),
							externalForm.indexOf("!/"));
				} else {
					externalForm = externalForm.substring("jar:".length());
				}
			}
			if(lowerForm.startsWith("file:/")) {
				externalForm = externalForm.substring("file:/".length());
				if(!externalForm.startsWith("/")) {
					externalForm = "/" + externalForm;
				}
				while(externalForm.length() > 1 &&
						externalForm.charAt(1) == '/') {
					externalForm = externalForm.substring(1);
				}
			}
			lowerForm = externalForm.toLowerCase();
		}
		try {
			// Decodes URL escapes such as %20 into spaces; if decoding fails, the still-encoded
			// path is used.
			externalForm = URLDecoder.decode(externalForm, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.error(e);
		}
		File location = new File(externalForm);
		if (lowerForm.endsWith(".class") || (trimJar && lowerForm.endsWith(".jar"))) {
			location = location.getParentFile();
		}
		// Made absolute only if it exists; a missing path is returned as built.
		if (location.exists()) {
			location = location.getAbsoluteFile();
		}
		return location;
	}
}
