package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.adapter.client.PortalBrowserAdapter;
import com.lannobex.portalspy.browser.BrowserConnection;
import com.lannobex.portalspy.browser.PortalConnection;
import com.lannobex.portalspy.browser.RemoteException;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javafx.scene.web.WebEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resource built from a recorded browser session: the visited URLs in order, plus form data keyed
 * by integer. Its portal URL can be derived from the last visited URL when it is saved.
 */
public class PortalRecordedResource extends PortalInstanceResource {
	private static final long serialVersionUID = 0x01L;
	private static final transient Log LOG = LogFactory.getLog(PortalRecordedResource.class);

	private List<String> history = new Vector<String>();
	private Map<Integer, Map<String, String>> postData = new Hashtable<Integer, Map<String, String>>();

	public PortalRecordedResource() {
		super("Recorded Portal PortalResource");
	}

	public List<String> getHistory() {
		return history;
	}

	public Map<Integer, Map<String, String>> getPostData() {
		return postData;
	}

	/**
	 * Open the portal browser connection.
	 *
	 * @param skipUpToDateCheck
	 *            Initialize the adapter and populate all fields, true for yes,
	 *            otherwise the values may not be correct. This comes at a
	 *            performance cost so should not be performed unless necessary.
	 */
	public PortalConnection open(boolean skipUpToDateCheck)
			throws ResourceException {
		return open(skipUpToDateCheck, null);
	}

	/**
	 * Open the portal browser connection.
	 *
	 * @param skipUpToDateCheck
	 *            Initialize the adapter and populate all fields, true for yes,
	 *            otherwise the values may not be correct. This comes at a
	 *            performance cost so should not be performed unless necessary.
	 */
	public PortalConnection open(boolean skipUpToDateCheck, WebEngine engine)
			throws ResourceException {
		LOG.debug("PortalRecordedResource.open() called. Connection: " + connection);

		/* Make sure it isn't already open. */
		if (connection == null) {

			/* Throw up if there isn't enough data to open it. */
			if (portalURL == null) {
				String message = "Cannot open due to null property.";
				LOG.error(message);
				throw new ResourceException(message);
			}

			/*
			 * Create the connection and adapter. If open it set to open
			 * prematurely then an exception gets thrown when a second call to
			 * open tried to make another connection.
			 */
			try {
				connection = new BrowserConnection(this, engine);
				adapter = new PortalBrowserAdapter((BrowserConnection) connection);

				// Cluster initialisation and the open notification both run only when
				// skipUpToDateCheck is true; otherwise the connection is opened silently.
				if (skipUpToDateCheck)
					initializeCluster();
			} catch (RemoteException pe) {
				LOG.error(pe);
				throw new ResourceException(pe);
			}

			/*
			 * If the connection successfully created the connection then
			 * everything a-okay. If not, the exception has been thrown above.
			 */
			open = true;

			/* Let the bus know we've opened a connection. */
			if (skipUpToDateCheck)
				openNotify();
		}

		return connection;
	}

	public void save(boolean notify) throws ResourceException {
		// The portal URL is derived only when none is set and at least one URL was recorded. If
		// neither pattern below matches, it stays null.
		if (portalURL == null && history.size() > 0) {
			String lastURL = history.get(history.size() - 1);
			int idx = lastURL.indexOf("/portal/");
			if (idx != -1) {
				portalURL = lastURL.substring(0, idx + 7);
			} else {
				int firstpathidx = lastURL.indexOf('/', 8);
				if (firstpathidx != -1) {
					int secondpathidx = lastURL.indexOf('/', firstpathidx + 1);
					if (secondpathidx != -1) {
						portalURL = lastURL.substring(0, secondpathidx);
					}
				}
			}
		}
		super.save(notify);
	}

	/**
	 * Let those in the know know about the resource opening.
	 */
	public void openNotify() {
		BusEvent event = new BusEvent(BusEvent.Type.RESOURCE_OPEN);
		event.setArg(EVENT_ARG_KEY_RESOURCE, this);
		// Reports the family type rather than the runtime class, so listeners keyed on
		// PortalInstanceResource receive this event.
		event.setArg(EVENT_ARG_KEY_RESOURCE_TYPE,
				PortalInstanceResource.class);
		event.setArg(EVENT_ARG_KEY_UID, uid);
		Bus.getInstance().sendEvent(event);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("(Recorded)\n");

		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		String portalURL = null;

		String lastURL = "https://whatever:8282/portal/blah/blah.jsp";
		int firstpathidx = lastURL.indexOf('/', 8);
		if (firstpathidx != -1) {
			int secondpathidx = lastURL.indexOf('/', firstpathidx + 1);
			if (secondpathidx != -1) {
				portalURL = lastURL.substring(0, secondpathidx);
			}
		}

		System.out.println("portalURL: " + portalURL);
	}
}
