package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.TestHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource library: resources of several types are added, edited, reordered and deleted,
 * and what is kept survives a restart of the embedded database.
 */
public class ResourceLibraryTest {

	@BeforeClass
	public static void home() throws Exception {
		TestHome.use();
	}

	@Test
	public void addEditReorderDeleteAndRestart() throws Exception {
		ResourceManager rm = ResourceManager.getInstance();
		// resources of equal sort value keep the order they were registered in, to the millisecond: register them apart
		PortalInstanceResource portal = new PortalInstanceResource("Portal A", "http://localhost:1/portal", "admin", "pw", null, null, false);
		Thread.sleep(5);
		WEMResource wem = new WEMTomcatResource("WEM B", "http://localhost:2/", "asuser", "aspw", "wemuser", "wempw");
		Thread.sleep(5);
		SSOResource sso = new SSOResource("SSO C", "http://localhost:4/login", "login", "user", "pass", false, false, new HashMap<String, String>());
		Thread.sleep(5);
		PortalCARResource car = new PortalCARResource("site.car", new File(System.getProperty("user.home"), "site.car").getPath());
		Thread.sleep(5);
		DirResource dir = new DirResource("work", System.getProperty("user.home"));
		for (PortalResource pr : new PortalResource[] {portal, wem, sso, car, dir}) {
			pr.save();
		}

		// edit as the connection dialog does, reorder as the resource pane does (dir first), delete one
		portal.setDisplayName("Portal A2");
		portal.setPortalURL("http://localhost:5/portal");
		portal.save();
		dir.setSortValue(1);
		dir.save(false);
		sso.delete();

		restart();

		List<String> names = new ArrayList<String>();
		List<PortalResource> mine = Arrays.asList(portal, wem, car, dir);
		for (PortalResource pr : rm.listResources()) {
			if (mine.contains(pr)) {
				names.add(pr.getDisplayName());
			}
		}
		assertEquals("[work, Portal A2, WEM B, site.car]", names.toString());
		PortalInstanceResource loaded = (PortalInstanceResource) rm.getResource(portal.getUID());
		assertTrue(loaded != portal);
		assertEquals("http://localhost:5/portal", loaded.getPortalURL());
		assertEquals("pw", loaded.getPassword());
		assertEquals("wempw", ((WEMResource) rm.getResource(wem.getUID())).getPassword());
		try {
			rm.getResource(sso.getUID());
			fail("deleted");
		} catch (ResourceException e) {
			// deleted before the restart
		}
	}

	/** Shuts the embedded database down and reloads the library from it, as a new start would. */
	private static void restart() throws Exception {
		try {
			DriverManager.getConnection("jdbc:derby:PortalSpyDB;shutdown=true", "psuser", "one2three");
		} catch (SQLException e) {
			assertEquals("08006", e.getSQLState());
		}
		ResourceManager.getInstance().reloadCache();
	}
}
