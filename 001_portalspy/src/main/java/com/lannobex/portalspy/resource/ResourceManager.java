/*
 * Keeps a single in-memory cache of every resource, keyed by UID. The cache is filled when the
 * class is first used, by reading serialized objects through DBManager, and it also migrates rows
 * from an older PortalResource table when that table exists. Listing and lookup read only the
 * cache. Saves and deletes go to DBManager first and then update the cache and send a Bus event.
 * In the event, the resource type is reduced to the PortalInstanceResource or WEMResource family
 * when it belongs to one.
 */
package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.adapter.shared.copied.SerializationUtils;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.framework.DBManager;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceManager {
	private static final Log LOG = LogFactory.getLog(ResourceManager.class);
	private static final String PACKAGE = ResourceManager.class.getPackage()
			.getName();

	/**
	 * Both statements match rows whose type column begins with this package's name, and
	 * DELETE_ALL_SQL removes every such row in one statement.
	 */
	private static final String DELETE_ALL_SQL = "delete from ObjectLocker where type like '"
			+ PACKAGE + "%'";
	private static final String FETCH_ALL_SQL = "select id, length(object), object from ObjectLocker where type like '"
			+ PACKAGE + "%'";

	// previous schema
	private static final String TEST_OLD_SQL = "select count(*) from PortalResource";
	private static final String FETCH_OLD_SQL = "select uid, length(resource), resource from PortalResource";
	private static final String DROP_OLD_SQL = "drop table PortalResource";

	/**
	 * Created eagerly, and its constructor loads the cache, so the database is read the first time
	 * this class is used.
	 */
	private static final ResourceManager instance = new ResourceManager();

	private Map<String, PortalResource> resourceCache;

	private ResourceManager() {
		resourceCache = new ConcurrentHashMap<String, PortalResource>();
		loadCache();
	}

	/**
	 * Stored resources go in first, and then three built-in resources are added under fixed keys
	 * rather than generated UIDs. These built-ins are never written to the database and come back
	 * only through this method.
	 */
	private void loadCache() {
		// Populate the cache.
		for (PortalResource pr : getSavedResources())
			resourceCache.put(pr.getUID(), pr);

		// Add the built-in non-configured resources.
		resourceCache.put("ntlm", new NTLMResource());
		resourceCache.put("basic", new BasicAuthResource());
		resourceCache.put("ssl", new SSLCertResource());
	}

	public static ResourceManager getInstance() {
		return instance;
	}

	public void reloadCache() {
		// Between clear and reload, concurrent readers can see an empty or partly filled cache.
		resourceCache.clear();
		loadCache();
	}

	public List<? extends PortalResource> listOpenResources()
			throws ResourceException {
		// PortalResource.class matches every cached resource.
		return listOpenResources(PortalResource.class);
	}

	public List<? extends PortalResource> listOpenResources(
			Class<? extends PortalResource>... filter) throws ResourceException {
		List<PortalResource> openResources = new ArrayList<PortalResource>();

		for (PortalResource pr : listResources(filter)) {
			if (pr.isOpen())
				openResources.add(pr);
		}

		return openResources;
	}

	public List<PortalInstanceResource> listOpenInstancesByCluster(
			String clusterID) throws ResourceException {
		List<PortalInstanceResource> retval = new ArrayList<PortalInstanceResource>();
		for (PortalInstanceResource pir : (List<PortalInstanceResource>) listOpenResources(PortalInstanceResource.class)) {
			// Uses an exact string match of each open instance's cluster ID against the argument.
			if (pir.getClusterID().equals(clusterID))
				retval.add(pir);
		}

		return retval;
	}

	public List<? extends PortalResource> listResources()
			throws ResourceException {
		return listResources(PortalResource.class);
	}

	public List<? extends PortalResource> listResources(
			Class<? extends PortalResource>... filter) throws ResourceException {
		List<PortalResource> resources = new ArrayList<PortalResource>();

		// Only an explicit null array reaches this branch, and an empty varargs call returns an
		// empty list because no type matches.
		if (filter == null) {
			LOG.warn("Null list resources filter used.");
			return resources;
		}

		for (PortalResource pr : resourceCache.values()) {
			// A resource that matches several filter types is added once for each match, so the
			// list can hold duplicates.
			for (Class type : filter) {
				if (type.isInstance(pr))
					resources.add(pr);
			}
		}
		// sort by the resources' natural order (sort value, then registration)
		Collections.sort(resources);

		return resources;
	}

	public PortalResource getResource(String uid) throws ResourceException {
		PortalResource pr = resourceCache.get(uid);

		if (pr == null) {
			String message = "No resource found for id " + uid;
			LOG.warn(message);
			throw new ResourceException(message);
		}

		return pr;
	}

	public void deleteResource(String uid) throws ResourceException {
		deleteResource(uid, true);
	}

	public PortalResource firstResourceByTitle(String title,
			Class<? extends PortalResource>... filter) throws ResourceException {
		PortalResource retval = null;

		for (PortalResource pr : listResources(filter)) {
			// Returns the first match in sort order, or null if no display name equals the title.
			if (pr.getDisplayName().equals(title)) {
				retval = pr;
				break;
			}
		}

		return retval;
	}

	public void deleteAllResources() throws ResourceException {
		Connection c = null;
		PreparedStatement ps = null;
		try {
			c = DBManager.getInstance().getConnection();
			ps = c.prepareStatement(DELETE_ALL_SQL);
			ps.executeUpdate();
		} catch (SQLException sqle) {
			throw new ResourceException("SQL Exception.", sqle);
		} finally {
			try {
				ps.close();
				c.close();
			} catch (Exception e) {
				LOG.error(e);
			}
		}

		// Also clears the built-in entries, which stay absent until reloadCache runs.
		resourceCache.clear();
		Bus.getInstance().sendEvent(BusEvent.Type.RESOURCE_REMOVEALL);
	}

	void saveResource(PortalResource resource, boolean fireEvent)
			throws ResourceException {
		String uid = resource.getUID();

		DBManager dbm = DBManager.getInstance();
		BusEvent.Type evtType = BusEvent.Type.NONE;
		try {
			// storeObject reports which event type applies. NONE leaves the cache unchanged and
			// sends no event.
			evtType = dbm.storeObject(uid, resource);
		} catch (Exception e) {
			LOG.error(e);
			throw new ResourceException(e);
		}

		if (evtType != BusEvent.Type.NONE) {
			resourceCache.put(uid, resource);

			if (fireEvent) {
				BusEvent event = new BusEvent(evtType);

				Class clazz = resource.getClass();
				if (PortalInstanceResource.class.isAssignableFrom(clazz))
					clazz = PortalInstanceResource.class;
				else if (WEMResource.class.isAssignableFrom(clazz))
					clazz = WEMResource.class;

				event.setArg(PortalResource.EVENT_ARG_KEY_RESOURCE_TYPE, clazz);
				event.setArg(PortalResource.EVENT_ARG_KEY_UID, uid);
				event.setArg(PortalResource.EVENT_ARG_KEY_RESOURCE, resource);
				Bus.getInstance().sendEvent(event);

			}
		}
	}

	void deleteResource(PortalResource resource) throws ResourceException {
		String uid = resource.getUID();
		deleteResource(uid);
	}

	/**
	 * Reads either the old table or the current store, deserializes each row and applies
	 * migrations, then returns what loaded. Rows that cannot be deserialized are deleted
	 * afterwards.
	 */
	private List<PortalResource> getSavedResources() {
		List<PortalResource> resources = new ArrayList<PortalResource>();
		List<String> resourcesToRemove = new ArrayList<String>();

		Connection c = null;
		PreparedStatement ps = null;

		boolean convertSchema = false;
		try {
			c = DBManager.getInstance().getConnection();

			if (oldSchemaExists(c)) {
				convertSchema = true;
				ps = c.prepareStatement(FETCH_OLD_SQL);
			} else
				ps = c.prepareStatement(FETCH_ALL_SQL);

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String uid = rs.getString(1);
				int len = rs.getInt(2);
				Blob blob = rs.getBlob(3);

				// The length comes from the query's length() column, so the whole blob is read,
				// and Blob positions start at 1.
				byte[] serializedResource = blob.getBytes(1, len);
				if (serializedResource == null) {
					LOG.warn("No resource found for uid " + uid);
					continue;
				}

				PortalResource pr = null;
				try {
					pr = (PortalResource) SerializationUtils
							.deserialize(serializedResource);

					// In conversion mode each row is written to the current store before the old
					// table is dropped.
					if (convertSchema)
						saveResource(pr, false);

					// Instance resources get their password converted once. For CAR resources, the
					// ".portalspy" part of the location is rewritten to ".siterise", and the
					// result is saved again.
					if ((pr instanceof PortalInstanceResource)
							&& !((PortalInstanceResource) pr).isPWConverted()) {
						((PortalInstanceResource) pr).convertPW();
						saveResource(pr, false);
					} else if (pr instanceof PortalCARResource) {
						PortalCARResource car = (PortalCARResource) pr;
						String loc = car.getLocation();
						if ((loc != null) && loc.contains(".portalspy")) {
							loc = loc.replace(".portalspy", ".siterise");
							car.setLocation(loc);
							saveResource(car, false);
						}
					}

					resources.add(pr);
				} catch (Exception ioe) {
					// A resource that deserialized but failed to update is still kept. Only rows
					// that could not be read at all are marked for removal.
					if (pr != null) {
						LOG.error("Failed to update portal resource " + uid, ioe);
						resources.add(pr);
						continue;
					}
					LOG
							.error("Failed to deserialize portal resource "
									+ uid + ". Will remove.");
					resourcesToRemove.add(uid);
				}
			}
			rs.close();

			// The old table is dropped only after all its rows have been read and stored again.
			if (convertSchema) {
				ps.close();
				ps = c.prepareStatement(DROP_OLD_SQL);
				ps.executeUpdate();
			}
		} catch (SQLException sqle) {
			// On an SQL failure, the resources gathered so far are still returned, so the cache
			// can be partly filled.
			LOG.error("Failed to retrieve portal resources.", sqle);
		} finally {
			try {
				ps.close();
				c.close();
			} catch (Exception e) {
				LOG.error(e);
			}
		}

		// Removals happen after the connection is closed, one at a time, and each failure is
		// logged without stopping the rest.
		if (resourcesToRemove.size() > 0) {
			for (String uidToRemove : resourcesToRemove) {
				try {
					DBManager.getInstance().removeObject(uidToRemove);
				} catch (Exception e) {
					LOG.error("Failed to remove " + uidToRemove, e);
				}
			}
		}

		return resources;
	}

	private boolean oldSchemaExists(Connection con) throws SQLException {
		Statement s = con.createStatement();

		try {
			// A successful count query means the old table exists, and the two SQL states listed
			// mean it does not. Any other failure is rethrown to getSavedResources.
			s.executeQuery(TEST_OLD_SQL);
			s.close();
			return true;
		} catch (SQLException sqle) {
			s.close();

			String sqlstate = sqle.getSQLState();
			if (sqlstate.equals("42X05") || // Table/View does not exist
					sqlstate.equals("42Y07")) // Schema does not exist
				return false;
			throw sqle;
		}
	}

	/**
	 * Reads directly from DBManager and bypasses the cache. A missing object and a retrieval error
	 * both become ResourceException.
	 */
	private PortalResource getSavedResource(String uid)
			throws ResourceException {
		PortalResource retval = null;

		try {
			retval = (PortalResource) DBManager.getInstance().retrieveObject(
					uid);
		} catch (Exception e) {
			LOG.error(e);
			throw new ResourceException(e);
		}

		if (retval == null) {
			String message = "No resource found for id " + uid;
			LOG.warn(message);
			throw new ResourceException(message);
		}

		return retval;
	}

	private void deleteResource(String uid, boolean fireEvent)
			throws ResourceException {
		try {
			// The database removal runs first, so if it fails the cache is untouched and no event
			// is sent.
			DBManager.getInstance().removeObject(uid);
		} catch (Exception e) {
			LOG.error(e);
			throw new ResourceException(e);
		}

		// The class is read before the entry is removed, so the event can still report its type.
		Class type = resourceCache.get(uid).getClass();
		resourceCache.remove(uid);

		if (fireEvent) {
			if (PortalInstanceResource.class.isAssignableFrom(type))
				type = PortalInstanceResource.class;
			else if (WEMResource.class.isAssignableFrom(type))
				type = WEMResource.class;

			BusEvent event = new BusEvent(BusEvent.Type.RESOURCE_REMOVE);
			event.setArg(PortalResource.EVENT_ARG_KEY_RESOURCE_TYPE, type);
			event.setArg(PortalResource.EVENT_ARG_KEY_UID, uid);
			Bus.getInstance().sendEvent(event);
		}
	}

	public static void main(String[] args) throws Exception {
		// Prints every cached resource in sort order, which includes the built-in entries.
		for (PortalResource pr : getInstance().listResources()) {
			System.out.println(pr);
		}
	}
}
