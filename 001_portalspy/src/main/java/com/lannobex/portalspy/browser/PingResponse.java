package com.lannobex.portalspy.browser;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The answer of an adapter to a ping (a GET of its web service URL):
 * <code>&lt;pingresponse adapterver="d" usedmem="l" totalmem="l" maxmem="l" clusterid="s" serverid="s"/&gt;</code>
 */
public class PingResponse {

	private final double adapterVer;
	private final long usedMem;
	private final long totalMem;
	private final long maxMem;
	private final String clusterID;
	private final String serverID;

	/**
	 * Parses a ping response.
	 *
	 * @param xml the response body
	 * @throws Exception if it is not a ping response
	 */
	public PingResponse(Reader xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// a ping response has no DTD: refuse one so the server can't pull in external entities
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Element root = builder.parse(new InputSource(xml)).getDocumentElement();

		if (!"pingresponse".equals(root.getTagName())) {
			throw new IllegalArgumentException("Not a ping response: <" + root.getTagName() + ">");
		}

		adapterVer = Double.parseDouble(root.getAttribute("adapterver"));
		usedMem = parseLong(root.getAttribute("usedmem"));
		totalMem = parseLong(root.getAttribute("totalmem"));
		maxMem = parseLong(root.getAttribute("maxmem"));
		clusterID = root.getAttribute("clusterid");
		serverID = root.getAttribute("serverid");
	}

	private static long parseLong(String value) {
		return value.length() == 0 ? -1 : Long.parseLong(value);
	}

	public double getAdapterVer() {
		return adapterVer;
	}

	/** @return used heap of the server's JVM, in bytes */
	public long getUsedMem() {
		return usedMem;
	}

	/** @return heap currently allocated by the server's JVM, in bytes */
	public long getTotalMem() {
		return totalMem;
	}

	/** @return the most heap the server's JVM may allocate, in bytes */
	public long getMaxMem() {
		return maxMem;
	}

	public String getClusterID() {
		return clusterID;
	}

	public String getServerID() {
		return serverID;
	}
}
