/*
 * Registers a fixed single sign-on entry under the UID "basic" that other code matches by that
 * UID. Its save and open always throw and close does nothing, so it serves only as a named choice
 * with a sort position.
 */
package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.browser.SSOConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A portal resource for portal connection with basic authentication protocol.
 */
public class BasicAuthResource extends SSOResource {
    
    /**
     * PortalInstanceResource.open compares a portal's SSO id with this value and builds the
     * basic-auth connection itself; it does not call open here.
     */
    public static final String UID = "basic";


	private static final long serialVersionUID = 1L;

	private static final transient Log LOG = LogFactory.getLog(BasicAuthResource.class);

    public BasicAuthResource() {
        super("Basic Authentication");
        this.uid = UID;
        // Sort value -2, one above the NTLM entry's -3.
        this.sortValue = -2;
    }
    /**
     * @throws ResourceException
     * @see com.lannobex.portalspy.resource.PortalResource#save()
     */
    public void save() throws ResourceException {
        // Always throws, so this entry cannot be saved through this method.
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
