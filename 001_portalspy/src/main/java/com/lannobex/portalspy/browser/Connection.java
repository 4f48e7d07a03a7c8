package com.lannobex.portalspy.browser;

import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;

import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * An authenticated HTTP session with a server that runs (or is to run) the Siterise adapter.
 */
public abstract class Connection {

	/**
	 * State of the adapter on the remote server compared to the adapter this client carries.
	 */
	public enum AdapterStatus {
		MISSING,
		LEGACY,
		STATIC,
		OUTOFDATE,
		UPTODATE
	}

	private static final Log LOG = LogFactory.getLog(Connection.class);

	/** The logged in browser connection; null until a login has been made. */
	protected WebConnection browserCon;

	/**
	 * @return the URL of the adapter's web service (ping, auth check and remote calls)
	 */
	public abstract String getWebServiceURL();

	/**
	 * @return the URL under which the server's own console pages are displayed
	 */
	public abstract String getDisplayURL();

	public abstract AdapterStatus adapterUpToDate();

	public abstract boolean versionSupported();

	public abstract void uploadAdapter() throws RemoteException;

	/**
	 * Check whether the account used for this connection may administer the server.
	 */
	public abstract void authCheck() throws RemoteException;

	/**
	 * @return an HttpClient carrying this connection's session (cookies, credentials, proxy)
	 */
	public CloseableHttpClient getHttpClient() {
		if (browserCon == null) {
			browserCon = new WebClient().getBrowserConnection();
		}
		return browserCon.getHttpClient();
	}

	/**
	 * Pings the adapter's web service and hands the answer to the bus (server monitor, memory charts).
	 *
	 * @return whether the server answered with a ping response
	 */
	public boolean ping() {
		String requestPath = getWebServiceURL();
		boolean success = false;
		try (CloseableHttpResponse resp = getHttpClient().execute(new HttpGet(requestPath))) {
			String content = resp.getEntity() != null ? EntityUtils.toString(resp.getEntity()) : "";
			Header contentType = resp.getFirstHeader("Content-Type");
			if (resp.getStatusLine().getStatusCode() == 200 && contentType != null
					&& contentType.getValue().contains("text/xml")) {
				PingResponse ppr = new PingResponse(new StringReader(content));
				Bus.getInstance().sendEvent(BusEvent.Type.PING, "pingResponse", ppr);
				success = true;
			}
			else {
				LOG.error("Ping to " + requestPath + " failed: " + resp.getStatusLine());
				LOG.debug("Ping response: " + content);
			}
		}
		catch (Exception e) {
			LOG.error("Ping to " + requestPath + " generated exception: ", e);
		}
		return success;
	}
}
