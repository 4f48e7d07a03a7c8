package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.browser.SSOConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A portal connection resource authenticated by the client's SSL certificate (no user name or password).
 */
public class SSLCertResource extends SSOResource {
    
    public static final String UID = "ssl";


	private static final long serialVersionUID = 1L;

	private static final transient Log LOG = LogFactory.getLog(SSLCertResource.class);

    
    public SSLCertResource() {
        super("SSL Client Certificate Authentication");
        this.uid = UID;
        this.sortValue = -4;
    }

    /**
     * @throws ResourceException
     * @see com.lannobex.portalspy.resource.PortalResource#save()
     */
    public void save() throws ResourceException {
        throw new ResourceException(new UnsupportedOperationException());
    }

    /**
     * @return com.lannobex.portalspy.browser.SSOConnection
     * @throws ResourceException
     * @see com.lannobex.portalspy.resource.SSOResource#open()
     */
    public SSOConnection open() throws ResourceException {
        throw new ResourceException(new UnsupportedOperationException());
    }

    /**
     * @see com.lannobex.portalspy.resource.SSOResource#close()
     */
    public void close() {
    }

}
