// Stand-in for Vignette Portal's com.vignette.portal.config.external.ExternalPortalEnvironment (not the product): where the portal keeps its configuration.
package com.vignette.portal.config.external;

import java.io.File;

import com.epicentric.common.Installation;
import com.vignette.portal.config.PortalEnvironment;

public class ExternalPortalEnvironment implements PortalEnvironment {
	public File getConfigDir() {
		return new File(Installation.properties_dir);
	}
}
