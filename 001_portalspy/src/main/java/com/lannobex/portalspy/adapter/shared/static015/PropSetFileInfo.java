/*
 * Describes a file entry of the properties type, with a caller-supplied display name in place of
 * the file name. The path goes to the inherited setPath, which may throw IOException. getExtension
 * always reports "properties".
 */
package com.lannobex.portalspy.adapter.shared.static015;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class PropSetFileInfo extends FileInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final Map properties = new TreeMap();
	private String displayName;
	
	public PropSetFileInfo(String path, String displayName) throws IOException {
		this.displayName = displayName;
		setPath(path);
	}
	
	// Report the display name instead of the file name
	public String getName() {
		return displayName;
	}
	
	public String getExtension() {
		return "properties";
	}
}
