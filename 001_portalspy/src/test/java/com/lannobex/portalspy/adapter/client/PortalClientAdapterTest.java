package com.lannobex.portalspy.adapter.client;

import com.lannobex.portalspy.TestHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lannobex.portalspy.adapter.shared.copied.SerializationUtils;
import com.lannobex.portalspy.browser.PortalConnection;
import com.lannobex.portalspy.browser.RemoteException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's remote calls against a small adapter answering in the wire format on localhost.
 */
public class PortalClientAdapterTest {

	private static HttpServer server;
	private static PortalClientAdapter adapter;
	/** the requests the server saw: "method|ticket|args|argTypes|AdapterAction header" */
	private static final List<String> REQUESTS = new ArrayList<String>();
	private static final AtomicInteger METRICS_CALLS = new AtomicInteger();
	private static final AtomicInteger SINCE_CALLS = new AtomicInteger();

	@BeforeClass
	public static void start() throws Exception {
		TestHome.use();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/portal/portalspy/webservice.jsp", PortalClientAdapterTest::answer);
		server.start();
		adapter = new PortalClientAdapter(new PortalConnection("http://localhost:" + server.getAddress().getPort() + "/portal"));
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange ex) throws java.io.IOException {
		String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
		String method = null, ticket = null, args = "", argTypes = "";
		for (NameValuePair p : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
			switch (p.getName()) {
			case "method": method = p.getValue(); break;
			case "ticket": ticket = p.getValue(); break;
			case "args": args += p.getValue() + ";"; break;
			case "argTypes": argTypes += p.getValue() + ";"; break;
			default:
			}
		}
		synchronized (REQUESTS) {
			REQUESTS.add(method + "|" + ticket + "|" + args + "|" + argTypes + "|" + ex.getRequestHeaders().getFirst("AdapterAction"));
		}

		String xml = null;
		byte[] serialized = null;
		if ("echoInt".equals(method)) {
			xml = "<response type=\"int\" value=\"" + args.replace(";", "") + "\"/>";
		} else if ("echo".equals(method)) {
			serialized = SerializationUtils.serialize("echo: " + args.replace(";", ""));
		} else if ("getMetricsReport".equals(method)) {
			int call = METRICS_CALLS.incrementAndGet();
			if (call == 1) {
				xml = "<response type=\"ticket\" value=\"T42\"/>";
			} else if (call == 2) {
				xml = "<response type=\"inProgress\" percentComplete=\"50\">half way</response>";
			} else {
				serialized = SerializationUtils.serialize("<metrics ticket=\"" + ticket + "\"/>");
			}
		} else if ("getMetricsReportSince".equals(method) && SINCE_CALLS.incrementAndGet() == 1) {
			xml = "<response type=\"ticket\" value=\"T43\"/>";
		} else {
			xml = "<response type=\"error\">java.lang.NoSuchMethodException: " + method + "\n\tat Adapter.doPost</response>";
		}

		byte[] out;
		if (xml != null) {
			out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml");
		} else {
			out = serialized;
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		}
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static String lastRequest() {
		synchronized (REQUESTS) {
			return REQUESTS.get(REQUESTS.size() - 1);
		}
	}

	@Test
	public void intEnvelope() throws Exception {
		assertEquals(7, adapter.echoInt(7));
		assertEquals("echoInt|null|7;|int;|true", lastRequest());
	}

	@Test
	public void serializedObject() throws Exception {
		assertEquals("echo: hello", adapter.echo("hello"));
		assertEquals("echo|null|hello;|string;|true", lastRequest());
	}

	@Test
	public void errorEnvelopeBecomesRemoteException() throws Exception {
		try {
			adapter.diag("cacheStats");
			fail("error envelope must throw");
		} catch (RemoteException re) {
			assertTrue(String.valueOf(re.getCause()), re.getCause() instanceof RemoteException);
			assertTrue(re.getCause().getMessage(), re.getCause().getMessage().contains("NoSuchMethodException: diag"));
		}
	}

	@Test
	public void ticketThenInProgressThenResult() throws Exception {
		assertEquals("<metrics ticket=\"T42\"/>", adapter.getMetricsReport());
		assertEquals(3, METRICS_CALLS.get());
		assertEquals("getMetricsReport|T42|||true", lastRequest());
	}

	@Test(timeout = 30000)
	public void ticketThenErrorFailsWithoutRetrying() throws Exception {
		try {
			adapter.getMetricsReportSince(new Date());
			fail("an error answer to the ticket must throw");
		} catch (RemoteException re) {
			assertEquals(2, SINCE_CALLS.get());
		}
	}
}
