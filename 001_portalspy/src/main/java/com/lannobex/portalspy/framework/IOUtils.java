package com.lannobex.portalspy.framework;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers of the definition export and import.
 */
public class IOUtils {

	/** Adds the file as entry <code>entryName</code>, with the comment (read back by ZipEntry.getComment()). */
	public static void addToZip(File src, String entryName, ZipOutputStream out, String comment) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			out.putNextEntry(newEntry(entryName, comment));
			copy(in, out);
			out.closeEntry();
		} finally {
			closeQuietly(in);
		}
	}

	public static void addToZip(byte[] data, String entryName, ZipOutputStream out, String comment) throws IOException {
		out.putNextEntry(newEntry(entryName, comment));
		out.write(data);
		out.closeEntry();
	}

	/** Writes the entry's content to the file <code>dest</code>. */
	public static void copyFromZip(File dest, ZipEntry entry, ZipFile zipFile) throws IOException {
		InputStream in = zipFile.getInputStream(entry);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			closeQuietly(in);
		}
	}

	public static byte[] copyFromZip(ZipEntry entry, ZipFile zipFile) throws IOException {
		InputStream in = zipFile.getInputStream(entry);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} finally {
			closeQuietly(in);
		}
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignore) {
			}
		}
	}

	private static ZipEntry newEntry(String entryName, String comment) {
		ZipEntry entry = new ZipEntry(entryName);
		entry.setComment(comment);
		return entry;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
