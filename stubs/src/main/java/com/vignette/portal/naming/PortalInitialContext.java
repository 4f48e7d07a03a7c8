// Stand-in for Vignette Portal's com.vignette.portal.naming.PortalInitialContext (not the product): looks up the portal's services by name.
package com.vignette.portal.naming;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import com.vignette.portal.config.PortalEnvironment;
import com.vignette.portal.config.PortalSystem;
import com.vignette.portal.config.external.ExternalPortalEnvironment;
import com.vignette.portal.log.Log;
import com.vignette.portal.log.spi.LogInterface;

public class PortalInitialContext {
	public Object lookup(String name) throws NamingException {
		if (PortalEnvironment.CONTEXT_URI.equals(name)) {
			return new ExternalPortalEnvironment();
		} else if (PortalSystem.CONTEXT_URI.equals(name)) {
			return new PortalSystem();
		} else if (name.startsWith(LogInterface.CONTEXT_URI)) {
			return new LogInterface() {
				public int getSize() {
					return Log.size();
				}
			};
		}
		throw new NameNotFoundException(name);
	}
}
