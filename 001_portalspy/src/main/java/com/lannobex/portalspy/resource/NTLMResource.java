/*
 * Registers a fixed single sign-on entry under the UID "ntlm" for Windows challenge/response
 * login. save and open always throw and close does nothing. PortalInstanceResource builds the NTLM
 * connection itself when a portal's SSO id matches this UID.
 */
package com.lannobex.portalspy.resource;

import com.lannobex.portalspy.browser.SSOConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A portal connection resource for NTLM (Windows Challenge/Response) authentication protocol.
 */
public class NTLMResource extends SSOResource {
    
    public static final String UID = "ntlm";


	private static final long serialVersionUID = 1L;

	private static final transient Log LOG = LogFactory.getLog(NTLMResource.class);

    
    public NTLMResource() {
        super("Windows NTLM Authentication");
        this.uid = UID;
        // Sort value -3, one below the basic-auth entry's -2.
        this.sortValue = -3;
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
