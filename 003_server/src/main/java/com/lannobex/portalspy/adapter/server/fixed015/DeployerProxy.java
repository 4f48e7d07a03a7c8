/*
 * Loads the version-specific Deployer class, whose name is built from the adapter suffix, and
 * returns a new instance as a ServiceDeployer.
 */
package com.lannobex.portalspy.adapter.server.fixed015;

import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.vignette.portal.log.LogWrapper;

/**
 * Proxy that loads the version specific Deployer implementation.
 */
public class DeployerProxy {
	private static final LogWrapper LOG = new LogWrapper(DeployerProxy.class);
	/**
	 * Loads the deployer instance for the current adapter version
	 */
	public static ServiceDeployer getDeployer() {
		// Returns null when the class is missing, cannot be instantiated, or is not a
		// ServiceDeployer. Each failure is only logged, so callers must check for null.
		ServiceDeployer deployer = null;
		String versionSuffix = VersionInfo.getAdapterSuffix();
		Class installerClass = null;

		try {
			installerClass = Class.forName("com.lannobex.portalspy.adapter.server.dynamic"
					+ versionSuffix + ".service.Deployer");
		} catch (ClassNotFoundException cnfe) {
			LOG.error(cnfe);
		}
		if (installerClass != null) {
			try {
				deployer = (ServiceDeployer) installerClass.newInstance();
			} catch (Exception e) {
				LOG.error(e);
			}
		}

		return deployer;
	}
}
