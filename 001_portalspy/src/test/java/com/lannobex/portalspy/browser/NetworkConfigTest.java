package com.lannobex.portalspy.browser;

import com.lannobex.portalspy.TestHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

public class NetworkConfigTest {

	@BeforeClass
	public static void home() throws Exception {
		TestHome.use();
	}

	@Test
	public void savesAndLoads() throws Exception {
		NetworkConfig defaults = NetworkConfig.load();
		assertEquals(NetworkConfig.ProxyType.SYSTEM, defaults.getProxyType());
		assertTrue(defaults.isCheckForUpgrade());

		NetworkConfig nc = new NetworkConfig(NetworkConfig.ProxyType.HTTP, "proxy.test", 3128, false, false, true);
		nc.setUsername("jdoe");
		nc.setPassword("s3cret");
		nc.save();

		NetworkConfig loaded = NetworkConfig.load();
		assertEquals(nc, loaded);
		assertEquals(NetworkConfig.ProxyType.HTTP, loaded.getProxyType());
		assertEquals("proxy.test", loaded.getHost());
		assertEquals(3128, loaded.getPort());
		assertEquals("jdoe", loaded.getUsername());
		assertEquals("s3cret", loaded.getPassword());
		assertEquals(false, loaded.isCheckForUpgrade());

		// new preferences that still want credentials saved keep the saved ones
		new NetworkConfig(NetworkConfig.ProxyType.NONE, "", 0, true, true, true).save();
		assertEquals("s3cret", NetworkConfig.load().getPassword());
	}
}
