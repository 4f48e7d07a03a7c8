// Stand-in for Vignette Portal's com.epicentric.metrics.agent.mbeans.config.InstallationConfig (not the product): installation facts for metrics.
package com.epicentric.metrics.agent.mbeans.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.epicentric.common.Installation;
import com.epicentric.metrics.data.MetricsLogElement;

public class InstallationConfig {
	public List getAllMetricsLogElements() {
		List list = new ArrayList();
		list.add(new MetricsLogElement("Version", Installation.getVersionOnly()));
		list.add(new MetricsLogElement("BuildNumber", Integer.valueOf(Installation.getBuildNumber())));
		list.add(new MetricsLogElement("ProductIdentifier", Installation.getProductIdentifier()));
		list.add(new MetricsLogElement("InstallDate", new Date(Installation.getInstallDir().lastModified())));
		return list;
	}
}
