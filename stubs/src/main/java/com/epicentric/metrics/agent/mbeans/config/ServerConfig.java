// Stand-in for Vignette Portal's com.epicentric.metrics.agent.mbeans.config.ServerConfig (not the product): JVM figures of this server for metrics.
package com.epicentric.metrics.agent.mbeans.config;

import java.util.ArrayList;
import java.util.List;

import com.epicentric.metrics.data.MetricsLogElement;

public class ServerConfig {
	public List getAllMetricsLogElements() {
		Runtime rt = Runtime.getRuntime();
		List list = new ArrayList();
		list.add(new MetricsLogElement("FreeMemory", Long.valueOf(rt.freeMemory())));
		list.add(new MetricsLogElement("TotalMemory", Long.valueOf(rt.totalMemory())));
		list.add(new MetricsLogElement("MaxMemory", Long.valueOf(rt.maxMemory())));
		list.add(new MetricsLogElement("AvailableProcessors", Integer.valueOf(rt.availableProcessors())));
		return list;
	}
}
