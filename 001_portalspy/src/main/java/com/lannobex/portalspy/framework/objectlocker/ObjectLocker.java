/*
 * Stores LockerItem objects in the ObjectLocker table, one row per GUID holding its type and
 * serialized bytes as a blob. Each static method takes a connection from DBManager, runs one
 * statement and closes its resources in a finally block, so no connection outlives a call.
 * Failures are logged rather than thrown. Listing then yields an empty or partial list, guidSet
 * yields null, and the write methods return silently.
 */
package com.lannobex.portalspy.framework.objectlocker;

import com.lannobex.portalspy.framework.DBManager;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObjectLocker {

    private static final Log LOG = LogFactory.getLog(ObjectLocker.class);

    /**
     * The byte length is selected alongside the blob so the whole value can be read with one
     * getBytes call.
     */
    private static final String LIST_LOCKER_ITEMS_OF_TYPE_SQL
            = "select id, length(object), object from ObjectLocker where type = ?";

    private static final String LOCKER_ITEM_GUIDS_SQL
            = "select id from ObjectLocker";

    /**
     * Gives no column list, so it relies on the table's column order being id, type, object.
     */
    private static final String IMPORT_ITEM
            = "insert into ObjectLocker values(?, ?, ?)";

    private static final String UPDATE_ITEM
            = "update ObjectLocker set object = ? where id = ?";

    /**
     * List the locker items of the specified type.
     */
    public static List<LockerItem> listLockerItems(String type) {
        List<LockerItem> list = new ArrayList<LockerItem>();
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            c = DBManager.getInstance().getConnection();
            ps = c.prepareStatement(LIST_LOCKER_ITEMS_OF_TYPE_SQL);
            ps.setString(1, type);
            rs = ps.executeQuery();
            while(rs.next()){
                try{
                    String guid = rs.getString(1);
                    int len = rs.getInt(2);
                    Blob blob = rs.getBlob(3);
                    // Blob positions start at 1, so this reads bytes 1 through len, which is the
                    // full value.
                    byte serialized[] = blob.getBytes(1, len);
                    list.add(new LockerItem(guid, type, serialized));
                } catch (SQLException e){
                    LOG.warn("Could not retrieve object from DB", e);
                }
            }
        } catch (SQLException e) {
            LOG.error("Could not run query to retrieve locker items.", e);
        } finally {
            DBManager.safeClose(rs, ps, c);
        }
        
        // The list is empty, not null, when the query itself fails.
        return list;
    }

    /**
     * Get Set of Guids for existing locker items.
     */
    public static Set<String> guidSet() {
        Set<String> guids = new HashSet<String>();
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            c = DBManager.getInstance().getConnection();
            ps = c.prepareStatement(LOCKER_ITEM_GUIDS_SQL);
            rs = ps.executeQuery();
            while (rs.next()) {
                guids.add(rs.getString(1));
            }
            // Returning inside try still runs the finally block, so the resources close before the
            // set reaches the caller.
            return guids;
        } catch (SQLException e) {
            LOG.error("Could not retrieve list of existing guids.  Import will be aborted...", e);
        } finally {
            DBManager.safeClose(rs, ps, c);
        }
        // Reached only after an SQLException; null lets callers tell a failed lookup from an empty
        // table.
        return null;
    }

    /**
     * Insert the specified object into the locker.
     *
     * @param li
     */
    public static void importLockerItem(LockerItem li) {
        Connection c = null;
        PreparedStatement ps = null;
        try {
            c = DBManager.getInstance().getConnection();
            ps = c.prepareStatement(IMPORT_ITEM);
            ps.setString(1, li.getObjectGuid());
            ps.setString(2, li.getObjectType());
            // Stores the bytes as they stand; a cached object changed since it was read is
            // included only if reserializeObject was called first.
            ps.setBlob(3, new SerialBlob(li.getObjectBytes()));
            ps.executeUpdate();
        } catch (SQLException e) {
            LOG.error("Could not store item in locker: " + li, e);
        } finally {
            DBManager.safeClose(null, ps, c);
        }
    }

    /**
     * Update the specified object in the locker.
     * 
     * @param li
     */
    public static void updateLockerItem(LockerItem li) {
        Connection c = null;
        PreparedStatement ps = null;
        try {
            c = DBManager.getInstance().getConnection();
            ps = c.prepareStatement(UPDATE_ITEM);
            // Parameter indexes follow the SQL: the blob is placeholder 1 and the GUID in the
            // where clause is placeholder 2. If no row has this GUID, the update changes nothing
            // and no error is logged.
            ps.setString(2, li.getObjectGuid());
            ps.setBlob(1, new SerialBlob(li.getObjectBytes()));
            ps.executeUpdate();
        } catch (SQLException e) {
            LOG.error("Could not update item in locker: " + li, e);
        } finally {
            DBManager.safeClose(null, ps, c);
        }
    }

    /**
     * Remove the item from the locker.
     *
     * @param li
     */
    public static void removeItem(LockerItem li) {
        // Deletion by GUID is delegated to DBManager; any exception, checked or not, is logged and
        // swallowed.
        try {
            DBManager.getInstance().removeObject(li.getObjectGuid());
        } catch (Exception e) {
            LOG.error("Could not remove item from locker: " + li, e);
        } 
    }
}
