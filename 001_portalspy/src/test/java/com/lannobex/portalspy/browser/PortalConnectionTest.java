package com.lannobex.portalspy.browser;

import com.lannobex.portalspy.TestHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.event.BusListener;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ping and adapter status against a portal on localhost whose adapter reports a given version.
 * The client's own adapter version is 91.22 (test resource adapter.version). And a request of the built-in browser.
 */
public class PortalConnectionTest {

	private static HttpServer server;
	private static volatile String remoteVersion;

	@BeforeClass
	public static void start() throws Exception {
		TestHome.use();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/portal/portalspy/webservice.jsp", ex -> {
			byte[] out;
			if (remoteVersion == null) {
				out = "<html>not here</html>".getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/html");
				ex.sendResponseHeaders(404, out.length);
			} else {
				// as the portal adapter's Dispatcher writes it
				out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pingresponse adapterver=\"" + remoteVersion
						+ "\" usedmem=\"3221225472\" totalmem=\"4294967296\" maxmem=\"8589934592\" clusterid=\"c1\""
						+ " serverid=\"VP-1234\" />\n").getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/xml");
				ex.sendResponseHeaders(200, out.length);
			}
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static Connection.AdapterStatus statusFor(String version) throws Exception {
		remoteVersion = version;
		return new PortalConnection("http://localhost:" + server.getAddress().getPort() + "/portal").adapterUpToDate();
	}

	@Test
	public void adapterStatusByRemoteVersion() throws Exception {
		assertEquals(Connection.AdapterStatus.UPTODATE, statusFor("91.22"));
		assertEquals(Connection.AdapterStatus.UPTODATE, statusFor("92.0"));
		assertEquals(Connection.AdapterStatus.OUTOFDATE, statusFor("91.02"));
		assertEquals(Connection.AdapterStatus.STATIC, statusFor("89.5"));
		assertEquals(Connection.AdapterStatus.LEGACY, statusFor("71.02"));
		assertEquals(Connection.AdapterStatus.MISSING, statusFor(null));
	}

	@Test
	public void pingPublishesTheServersState() throws Exception {
		AtomicReference<PingResponse> seen = new AtomicReference<PingResponse>();
		BusListener listener = new BusListener() {
			public EnumSet<BusEvent.Type> listenForEvents() {
				return EnumSet.of(BusEvent.Type.PING);
			}

			public boolean listenOnEDT() {
				return false;
			}

			public void handleEvent(BusEvent evt) {
				seen.set((PingResponse) evt.getArg("pingResponse"));
			}
		};
		Bus.getInstance().addListener(listener);
		try {
			remoteVersion = "91.22";
			PortalConnection pc = new PortalConnection("http://localhost:" + server.getAddress().getPort() + "/portal");
			assertTrue(pc.ping());
			PingResponse pr = seen.get();
			assertEquals(91.22, pr.getAdapterVer(), 0.0);
			assertEquals(3221225472L, pr.getUsedMem());
			assertEquals(8589934592L, pr.getMaxMem());
			assertEquals("VP-1234", pr.getServerID());

			remoteVersion = null;
			assertFalse(pc.ping());
		} finally {
			Bus.getInstance().removeListener(listener);
		}
	}

	@Test
	public void browserSendsAnEncodedPathAndQueryAsTheyAre() throws Exception {
		AtomicReference<String> asked = new AtomicReference<String>();
		server.createContext("/files", ex -> {
			asked.set(ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		new com.lannobex.portalspy.browser.http.HttpURLConnection(new URL("http://localhost:" + server.getAddress().getPort()
				+ "/files/a%20b.css?name=x%26y")).getInputStream().close();
		assertEquals("/files/a%20b.css?name=x%26y", asked.get());
	}
}
