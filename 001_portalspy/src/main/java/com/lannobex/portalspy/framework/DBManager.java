/*
 * Keeps serialized Java objects in an embedded Derby database, one blob row per string id, with
 * the object's class name stored beside it. The single instance is built when the class loads. Its
 * constructor picks the database home, opens a connection that creates the database if needed,
 * builds the schema on first use and registers a shutdown hook that stops the database. After
 * that, storeObject, retrieveObject and removeObject each open their own connection, run one
 * statement and close it. storeObject reads the current value through retrieveObject first, so
 * storing an unchanged object writes nothing.
 */
package com.lannobex.portalspy.framework;

import com.lannobex.portalspy.adapter.shared.copied.SerializationUtils;
import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.event.BusEvent;

import java.io.File;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBManager {

	/**
	 * Only the presence of this system property is checked: when set, the constructor puts the
	 * database in a fresh, uniquely named folder under the temp dir instead of the derby dir.
	 */
	public static final String TEMP_DB_KEY = "usetempdb";
	private static final Log LOG = LogFactory.getLog(DBManager.class);
	private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
	private static final String DB = "PortalSpyDB";
	private static final String BASE_URL = "jdbc:derby:" + DB;
	/**
	 * Appended to the URL on every connect, so the first connection creates the database and later
	 * ones may upgrade it.
	 */
	private static final String STARTUP = ";create=true;upgrade=true";
	private static final String SHUTDOWN = ";shutdown=true";
	private static final String USER = "psuser";
	private static final String PASS = "one2three";
	private static final String SET_PROPS_ONLY =
		"CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY" +
        "('derby.connection.requireAuthentication', 'true')";
	private static final String SET_REQUIRE_AUTH =
		"CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY" +
        "('derby.connection.requireAuthentication', 'true')";
	private static final String CREATE_USER =
		"CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY" +
        "('derby.user." + USER + "', '" + PASS + "')";
	/**
	 * id is the primary key, so a second insert with the same id fails with a duplicate-key error,
	 * which storeObject relies on; type holds the class name and is indexed.
	 */
	private static final String CREATE_OBJECTLOCKER =
		"create table ObjectLocker " +
        "(id varchar(32) not null, " +
        "type varchar(250) not null, " +
        "object blob not null, " +
        "constraint OL_PK primary key(id))";
	private static final String CREATE_OL_TYPE_INDEX =
		"create index OL_Type on ObjectLocker(type)";
	private static final String TEST_SQL =
		"select count(*) from ObjectLocker";
	private static final String SAVE_INSERT_SQL =
		"insert into ObjectLocker values(?, ?, ?)";
	private static final String SAVE_UPDATE_SQL =
		"update ObjectLocker set object = ? where id = ?";
	private static final String DELETE_SQL =
		"delete from ObjectLocker where id = ?";
	/**
	 * Fetches the blob length along with the blob so retrieveObject can read the whole value in
	 * one getBytes call.
	 */
	private static final String FETCH_SQL =
		"select length(object), object from ObjectLocker where id = ?";
	/**
	 * Eager singleton: the constructor runs during class initialization, so the first use of the
	 * class sets up the database.
	 */
	private static final DBManager INSTANCE = new DBManager();

	private DBManager() {
		try {
			String dbDir = DirUtils.getDerbyDir().getCanonicalPath();
			// A temp database lives under the temp dir, which DirUtils empties in its static
			// setup, so it does not survive to a later start.
			if (System.getProperty(TEMP_DB_KEY) != null) {
				dbDir = DirUtils.getTempDir().getCanonicalPath() + File.separator + UniqueIDFactory.makeUID();
			}
			// Set before the driver is loaded and the first connection is made, so the embedded
			// engine starts with this home and with database-only properties.
			System.setProperty("derby.system.home", dbDir);
			System.setProperty("derby.database.propertiesOnly", "true");
			Class.forName(DRIVER);
			Connection con = DriverManager.getConnection(BASE_URL + STARTUP, USER, PASS);
			if (!schemaExists(con)) {
				initialize(con);
			}
			con.close();
			// Connecting with the shutdown suffix stops the embedded database at JVM exit; this
			// connect ends in an SQLException, and only states other than the two listed are
			// logged.
			Thread shutdown = new Thread() {

				public void run() {
					try {
						DriverManager.getConnection(BASE_URL + SHUTDOWN, USER, PASS);
					} catch (SQLException e) {
						String sqlstate = e.getSQLState();
						if (!sqlstate.equals("08006") && !sqlstate.equals("XJ015")) {
							LOG.error("SQL State: " + e.getSQLState(), e);
						}
					}
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdown);
		} catch (SQLException sqle) {
			LOG.error(sqle);
			if (sqle.getNextException() != null) {
				LOG.error(sqle.getNextException());
			}
			// A failed boot whose chained exception has state XSDB6 ends the program through
			// Launcher.die; every other failure is only logged.
			if ("XJ040".equals(sqle.getSQLState()) && sqle.getNextException() != null
					&& "XSDB6".equals(sqle.getNextException().getSQLState())) {
				Launcher.die("Siterise already running for this user.");
			}
		} catch (Exception e) {
			LOG.error(e);
		}
	}

	public static DBManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Opens a new connection on each call; the caller must close it.
	 */
	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(BASE_URL + STARTUP, USER, PASS);
	}

	/**
	 * Returns NONE when the stored value equals o, RESOURCE_ADD when a row was inserted and
	 * RESOURCE_MODIFY when an existing row was overwritten. If reading the old value fails, that
	 * is only logged and the write goes ahead as if nothing were stored.
	 */
	public BusEvent.Type storeObject(String id, Serializable o) throws Exception {
		BusEvent.Type retval = BusEvent.Type.NONE;
		Object old = null;
		try {
			old = retrieveObject(id);
		} catch (Exception e) {
			LOG.warn(e);
		}
		if (old == null || !old.equals(o)) {
			byte[] serialized = SerializationUtils.serialize(o);
			Connection c = null;
			PreparedStatement ps = null;
			try {
				c = getConnection();
				// The insert is tried first; the update path runs only on a duplicate-key error,
				// e.g. a second store under the same id with a different value.
				ps = c.prepareStatement(SAVE_INSERT_SQL);
				ps.setString(1, id);
				ps.setString(2, o.getClass().getName());
				ps.setBlob(3, new javax.sql.rowset.serial.SerialBlob(serialized));
				ps.executeUpdate();
				retval = BusEvent.Type.RESOURCE_ADD;
			} catch (SQLException sqle) {
				// duplicate key: the object already exists, so update it instead
				if (sqle.getSQLState().equals("23505")) {
					ps.close();
					ps = c.prepareStatement(SAVE_UPDATE_SQL);
					ps.setBlob(1, new javax.sql.rowset.serial.SerialBlob(serialized));
					ps.setString(2, id);
					ps.executeUpdate();
					retval = BusEvent.Type.RESOURCE_MODIFY;
				} else {
					throw sqle;
				}
			} finally {
				// Close errors are logged, not thrown, so they do not replace the result or an
				// SQLException being rethrown.
				try {
					ps.close();
					c.close();
				} catch (Exception e) {
					LOG.error(e);
				}
			}
		}
		return retval;
	}

	/**
	 * Returns the deserialized object for id, or null when no row matches. Reading and closing
	 * finish before deserialization, so the connection is released even if deserialize fails.
	 */
	public Object retrieveObject(String id) throws Exception {
		Object o = null;
		Connection c = null;
		PreparedStatement ps = null;
		byte[] serialized = null;
		try {
			c = getConnection();
			ps = c.prepareStatement(FETCH_SQL);
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				// JDBC blob positions start at 1, so getBytes(1, len) reads from the first byte to
				// the end.
				int len = rs.getInt(1);
				java.sql.Blob blob = rs.getBlob(2);
				serialized = blob.getBytes(1, len);
			}
			rs.close();
		} finally {
			try {
				ps.close();
				c.close();
			} catch (Exception e) {
				LOG.error(e);
			}
		}
		if (serialized == null) {
			LOG.debug("No object found for id " + id + ". Returning null.");
		} else {
			o = SerializationUtils.deserialize(serialized);
		}
		return o;
	}

	/**
	 * Deleting an id that has no row is not an error; the update then affects zero rows.
	 */
	public void removeObject(String id) throws Exception {
		Connection c = null;
		PreparedStatement ps = null;
		try {
			c = getConnection();
			ps = c.prepareStatement(DELETE_SQL);
			ps.setString(1, id);
			ps.executeUpdate();
		} finally {
			try {
				ps.close();
				c.close();
			} catch (Exception e) {
				LOG.error(e);
			}
		}
	}

	/**
	 * Probes for the table with a count query: returns false only for the two listed states and
	 * rethrows any other SQL error.
	 */
	private boolean schemaExists(Connection con) throws SQLException {
		Statement s = con.createStatement();
		try {
			s.executeQuery(TEST_SQL);
			s.close();
		} catch (SQLException sqle) {
			s.close();
			String sqlstate = sqle.getSQLState();
			// table or schema does not exist
			if (sqlstate.equals("42X05") || sqlstate.equals("42Y07"))
				return false;
			throw sqle;
		}
		return true;
	}

	/**
	 * Runs the property calls and the table and index creation in one transaction committed
	 * together, then restores auto-commit on the connection.
	 */
	private void initialize(Connection con) throws SQLException {
		LOG.info("Initializing Portal Spy database - first time use.");
		con.setAutoCommit(false);
		CallableStatement cs = con.prepareCall(SET_PROPS_ONLY);
	    cs.execute();
	    cs = con.prepareCall(CREATE_USER);
	    cs.execute();
	    cs = con.prepareCall(SET_REQUIRE_AUTH);
	    cs.execute();
	    cs.close();
	    Statement s = con.createStatement();
	    s.executeUpdate(CREATE_OBJECTLOCKER);
	    s.executeUpdate(CREATE_OL_TYPE_INDEX);
	    s.close();
	    con.commit();
	    con.setAutoCommit(true);
	}

	/**
	 * Closes whichever of the three are non-null, in that order, and swallows close errors so one
	 * failure does not stop the rest.
	 */
	public static void safeClose(ResultSet rs, PreparedStatement ps, Connection c) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {}
		}
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {}
		}
		if (c != null) {
			try {
				c.close();
			} catch (SQLException e) {}
		}
	}

	/**
	 * Only forces class initialization, so running it creates or opens the database and then exits
	 * through the shutdown hook.
	 */
	public static void main(String[] args) throws Exception {
		DBManager.getInstance();
	}
}
