package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.adapter.client.WEMClientAdapter;
import com.lannobex.portalspy.browser.RemoteException;
import com.lannobex.portalspy.browser.WEMConnection;
import com.lannobex.portalspy.browser.WEMTomcatConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Manages a Tomcat Web Experience connection.</p>
 */
public class WEMTomcatResource
	extends WEMResource 
    implements ServerResource {
	private static final long serialVersionUID = 1L;
	private static final transient Log LOG = LogFactory.getLog(WEMTomcatResource.class);
	
	/**
	 * Creates a managed Tomcat Web Experience Management resource
	 * 
	 * @param displayName A display name
	 * @param appServerURL An app server URL
	 * @param appServerUser An app server username
	 * @param appServerPassword An app server password
	 * @param wemUser A WEM username
	 * @param wemPassword A WEM password
	 */
	public WEMTomcatResource(
		String displayName,
		String appServerURL,
		String appServerUser,
		String appServerPassword,
		String wemUser,
		String wemPassword
	) {
		super(displayName, appServerURL, appServerUser, appServerPassword, wemUser, wemPassword);	
	}

	
	
	/* (non-Javadoc)
	 * @see com.lannobex.portalspy.resource.PortalResource#open()
	 */
	@Override
	public WEMConnection open()
		throws ResourceException {
		// An existing connection is reused; the adapter is only built on the first open.
		WEMConnection connection =  getConnection();
		LOG.debug("WEMResource.open() called. Connection: " + connection);
		if (connection == null) {
			// open a connection
			try {
				// The connection is stored before the adapter that wraps it. If the constructor
				// throws, neither is stored.
				connection = new WEMTomcatConnection(this);
				setConnection(connection);
				setAdapter(new WEMClientAdapter(connection));
			} catch (RemoteException pe) {
				LOG.error(pe);
				throw new ResourceException(pe);
			}
			// Set only after both the connection and the adapter are in place.
			open = true;
		}
		return connection;
	}
	
}
