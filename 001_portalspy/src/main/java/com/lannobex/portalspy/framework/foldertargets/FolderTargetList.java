package com.lannobex.portalspy.framework.foldertargets;

import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.framework.objectlocker.LockerItem;
import com.lannobex.portalspy.framework.objectlocker.ObjectLocker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FolderTargetList {

	private static final transient Log LOG = LogFactory.getLog(FolderTargetList.class);
	public final static String DESKTOP_GUID = "FOLDER_TARGET_DESKTOP";
	public final static String USER_HOME_GUID = "FOLDER_TARGET_HOME";
	private final static String FOLDER_TARGET_TYPE = "FOLDER_TARGET";

	private FolderTargetList(){
		
	}

	/**
	 * Keys use identity equality, so changing a target's path or name keeps its entry and GUID.
	 */
	private static Map<FolderTarget, String> targetGUIDs = new HashMap<FolderTarget, String>();


	static {
		// Defaults are written only when the locker holds no targets, so removing every target
		// brings the defaults back at next start. Non-FolderTarget objects are skipped.
		List<LockerItem> list = ObjectLocker.listLockerItems(FOLDER_TARGET_TYPE);
		if(list.size()==0){
			addDefaults();
		} else {
			for (LockerItem li : list) {
				String guid = li.getObjectGuid();
				Object folderTarget = li.getObject();
				if (folderTarget instanceof FolderTarget) {
					targetGUIDs.put((FolderTarget) folderTarget, guid);
				}
			}
		}
	}
	
	/**
	 * Returns the GUID under which the given FolderTarget is stored,
	 * or null if it is null or not in the list.
	 */
	protected static String getGUID(FolderTarget folderTarget){
		if ( folderTarget != null ) {
			return targetGUIDs.get( folderTarget );
		} else {
			return null;
		}
	}

	/**
	 * Get a list of the existing FolderTargets
	 */
	public static List<FolderTarget> getList() {
		List<FolderTarget> list = new ArrayList<FolderTarget>(targetGUIDs.size());
		list.addAll(targetGUIDs.keySet());
		// Sorting calls back into getGUID, giving home, desktop, then the rest by name.
		Collections.sort(list);
		return list;
	}

	/**
	 * Add a new FolderTarget.  This method will ensure that the FolderTarget will be
	 * persistent across new invocations of the program by adding it to the
	 * ObjectLocker as well as to the internal list (which ultimately acts as
	 * a hashmap of FolderTargets and their associated GUIDs.)
	 * 
	 * PLEASE: this is the preferred method for adding FolderTargets to the list. 
	 * 
	 */
	public static void add( FolderTarget folderTarget ) {
		add( folderTarget, UniqueIDFactory.makeUID() );
	}

	/**
	 * This is private to the FolderTargetList, as it allows you to specify
	 * your own GUID.  The purpose is to create a repeatable list of defaults.
	 * see {@link FolderTargetList#addDefaults()}.
	 */
	private static void add(FolderTarget folderTarget, String guid) {
		if ( folderTarget != null ) {
			// The entry stays in memory even if the locker import fails, so it is lost on restart.
			// Adding the same instance again gives it the new GUID.
			targetGUIDs.put( folderTarget, guid);
			try {
				LockerItem li = new LockerItem(targetGUIDs.get(folderTarget), FOLDER_TARGET_TYPE, folderTarget);
				ObjectLocker.importLockerItem(li);
			} catch ( IOException e ) {
				LOG.error(e);
			}
		}
	}

	/**
	 * Remove the specified FolderTarget
	 */
	public static void remove( FolderTarget folderTarget ) {
		try {
			LockerItem li = new LockerItem(targetGUIDs.get(folderTarget), FOLDER_TARGET_TYPE, folderTarget);
			ObjectLocker.removeItem(li);
			// Reached only after removal from the locker succeeds; on IOException the target stays
			// listed.
			targetGUIDs.remove(folderTarget);
		} catch ( IOException e ) {
			LOG.error(e);
		}
	}

	/**
	 * Add the default folder targets (home directory and, if present,
	 * the desktop directory) to the locker under fixed GUIDs.
	 */
	private static void addDefaults() {
		File homeDir = new File(System.getProperty("user.home"));
		add(new FolderTarget(homeDir , "Home Directory"), USER_HOME_GUID);
		String[] filenames = homeDir.list();
		// list() gives null for an unreadable or missing home, which is treated as empty. The
		// first case-insensitive "desktop" match wins.
		for ( String filename : filenames != null ? filenames : new String[0] ) {
			if ( filename.toLowerCase().equals("desktop") ) {
				add(new FolderTarget(new File(homeDir,filename),
						"Desktop Directory"), DESKTOP_GUID);
				break;
			}
		}
	}
}
