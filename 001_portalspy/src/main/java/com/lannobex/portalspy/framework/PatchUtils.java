package com.lannobex.portalspy.framework;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Patches and updates of the client.
 * <p>
 * A patch is a zip file dropped into the patch directory (~/.siterise/patch) or shipped in the
 * "Siterise.patch" directory next to a bundled install. Its entries are files relative to the
 * directory holding the client's classes or jar; they are installed once (the new files are used
 * from the next start) and the zip is marked installed in the patch directory.
 * <p>
 * The update check reads the newest build number (first line of the text) from the URL in the
 * system property {@value #UPDATE_URL_PROP}; without it there is no check.
 */
public class PatchUtils {

	private static final Log LOG = LogFactory.getLog(PatchUtils.class);

	public static final String UPDATE_URL_PROP = "siterise.updateURL";

	private static final String INSTALLED_SUFFIX = ".installed";

	/** Installs the patch zips not yet installed. Never throws. */
	public static void checkForLocalPatch() {
		try {
			File target = getInstallDir();
			if (target == null || !target.isDirectory()) {
				LOG.warn("No install directory to patch: " + target);
				return;
			}
			List<File> dirs = new ArrayList<File>();
			dirs.add(DirUtils.getPatchDir());
			if (DirUtils.getBundledPatchDir() != null) {
				dirs.add(DirUtils.getBundledPatchDir());
			}
			for (File dir : dirs) {
				File[] zips = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".zip"));
				if (zips == null) {
					continue;
				}
				Arrays.sort(zips);
				for (File zip : zips) {
					File marker = new File(DirUtils.getPatchDir(), zip.getName() + INSTALLED_SUFFIX);
					if (marker.exists()) {
						continue;
					}
					try {
						installPatch(zip, target);
						marker.createNewFile();
						LOG.info("Installed patch " + zip + "; it takes effect at the next start.");
					} catch (Exception e) {
						LOG.error("Could not install patch " + zip, e);
					}
				}
			}
		} catch (Exception e) {
			LOG.error("Patch check failed", e);
		}
	}

	/** The directory holding the client's jar, or the root of its classes. */
	private static File getInstallDir() {
		File loc = DirUtils.getClassLocation(PatchUtils.class, false);
		if (loc == null) {
			return null;
		}
		if (loc.getName().toLowerCase().endsWith(".jar")) {
			return loc.getParentFile();
		}
		// loc is the package directory of the class
		for (int i = PatchUtils.class.getPackage().getName().split("\\.").length; i > 0 && loc != null; i--) {
			loc = loc.getParentFile();
		}
		return loc;
	}

	private static void installPatch(File zip, File target) throws IOException {
		String root = target.getCanonicalPath() + File.separator;
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File dest = new File(target, entry.getName());
				if (!dest.getCanonicalPath().startsWith(root)) {
					throw new IOException("Patch entry outside the install directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					dest.mkdirs();
					continue;
				}
				dest.getParentFile().mkdirs();
				// write beside, then replace: a jar in use keeps its old content until the next start
				File tmp = new File(dest.getParentFile(), dest.getName() + ".patching");
				IOUtils.copyFromZip(tmp, entry, zipFile);
				Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Looks for a newer build and tells the user if there is one. When <code>interactive</code>
	 * the user is also told that there is none, or that the check failed. Never throws.
	 */
	public static void checkForUpdates(final boolean interactive) {
		Thread t = new Thread(() -> {
			String url = System.getProperty(UPDATE_URL_PROP);
			String message = null;
			int type = JOptionPane.INFORMATION_MESSAGE;
			try {
				if (url == null || url.trim().length() == 0) {
					LOG.info("No update check: " + UPDATE_URL_PROP + " is not set.");
					message = interactive ? "No update site is configured." : null;
				} else {
					String latest = readFirstLine(new URL(url.trim()));
					String current = Constants.getBuild();
					if (latest != null && compareVersions(latest, current) > 0) {
						message = "Siterise " + latest + " is available (this is " + current + ").";
					} else if (interactive) {
						message = "Siterise is up to date.";
					}
				}
			} catch (Exception e) {
				LOG.warn("Update check failed: " + e);
				if (interactive) {
					message = "Could not check for updates: " + e.getMessage();
					type = JOptionPane.WARNING_MESSAGE;
				}
			}
			if (message != null) {
				final String msg = message;
				final int msgType = type;
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, msg, "Siterise Update", msgType));
			}
		}, "Siterise update check");
		t.setDaemon(true);
		t.start();
	}

	private static String readFirstLine(URL url) throws IOException {
		URLConnection con = url.openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		InputStream in = con.getInputStream();
		try {
			String line = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
			return line == null ? null : line.trim();
		} finally {
			in.close();
		}
	}

	/** Compares the numbers of two dotted versions ("2.10" after "2.9"); a version without numbers is oldest. */
	static int compareVersions(String a, String b) {
		String[] pa = a.split("[^0-9]+");
		String[] pb = b.split("[^0-9]+");
		List<Long> na = numbers(pa);
		List<Long> nb = numbers(pb);
		for (int i = 0; i < Math.max(na.size(), nb.size()); i++) {
			long x = i < na.size() ? na.get(i) : 0;
			long y = i < nb.size() ? nb.get(i) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return Integer.compare(na.isEmpty() ? 0 : 1, nb.isEmpty() ? 0 : 1);
	}

	private static List<Long> numbers(String[] parts) {
		List<Long> retval = new ArrayList<Long>();
		for (String p : parts) {
			if (p.length() > 0 && p.length() < 19) {
				retval.add(Long.valueOf(p));
			}
		}
		return retval;
	}
}
