/*
 * Holds a serializable folder entry that pairs a path with the display name returned by toString.
 * Sorting places the home target first, the desktop target second and all others after, breaking
 * ties by display name; a target's rank comes from the GUID FolderTargetList has stored for it.
 */
package com.lannobex.portalspy.framework.foldertargets;

import java.io.File;
import java.io.Serializable;

public class FolderTarget implements Serializable, Comparable {
	private static final long serialVersionUID = 1L;
	String path;
	String displayName;
	
	public FolderTarget(String  path, String displayName){
		this.path=path;
		this.displayName = displayName;
	}
	
	public FolderTarget( File  folder, String displayName){
		this.path=folder.getPath();
		this.displayName = displayName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	@Override
	public String toString(){
		return this.displayName;
	}

	@Override
	public int compareTo(Object o) {
		if (o instanceof FolderTarget) {
			// Example: home (rank 0) against a desktop target (rank 1) returns -1; two ordinary
			// targets both rank 2 and fall back to comparing display names.
			int posLeft = this.getPos(this);
			int posRight = this.getPos((FolderTarget) o);
			if (posLeft == posRight) {
				return getDisplayName().compareTo(((FolderTarget) o).getDisplayName());
			} else if (posLeft < posRight) {
				return -1;
			} else {
				return 1;
			}
		}
		return this.toString().compareTo(o.toString());
	}

	private int getPos(FolderTarget folderTarget) {
		String guid = FolderTargetList.getGUID(folderTarget);
		if (FolderTargetList.DESKTOP_GUID.equals(guid)) {
			return 1;
		} else if (FolderTargetList.USER_HOME_GUID.equals(guid)) {
			return 0;
		} else {
			return 2;
		}
	}

}
