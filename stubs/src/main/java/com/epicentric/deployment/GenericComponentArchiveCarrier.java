// Stand-in for Vignette Portal's com.epicentric.deployment.GenericComponentArchiveCarrier (not the product): a carrier kept in a list.
package com.epicentric.deployment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GenericComponentArchiveCarrier implements ComponentArchiveCarrier {
	private final String name;
	private final List<Object> contents = new ArrayList<Object>();

	public GenericComponentArchiveCarrier(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void add(Object archiveOrCarrier) {
		if (archiveOrCarrier != null) {
			contents.add(archiveOrCarrier);
		}
	}

	public Object get(int index) {
		return contents.get(index);
	}

	public int size() {
		return contents.size();
	}

	public Iterator iterator() {
		return new ArrayList<Object>(contents).iterator();
	}

	public List getAllArchives() {
		List<Object> list = new ArrayList<Object>();
		for (Object o : contents) {
			if (o instanceof ComponentArchiveCarrier) {
				list.addAll(((ComponentArchiveCarrier) o).getAllArchives());
			} else {
				list.add(o);
			}
		}
		return list;
	}

	public List getArchivesByType(String componentType) {
		List<Object> list = new ArrayList<Object>();
		for (Object o : getAllArchives()) {
			if (o instanceof AbstractComponentArchive && componentType.equals(((AbstractComponentArchive) o).getType())) {
				list.add(o);
			}
		}
		return list;
	}

	/** One zip entry per archive, at the top: "<componentID>.car". */
	public void export(File file) throws IOException, DeploymentException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		try {
			for (Object o : getAllArchives()) {
				if (o instanceof AbstractComponentArchive) {
					AbstractComponentArchive archive = (AbstractComponentArchive) o;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					archive.export(bytes);
					zip.putNextEntry(new ZipEntry(archive.getDescriptor().getDescriptorID().getComponentID() + ".car"));
					zip.write(bytes.toByteArray());
					zip.closeEntry();
				}
			}
		} finally {
			zip.close();
		}
	}
}
