// Stand-in for Vignette Portal's com.epicentric.metrics.agent.mbeans.config.ClusterConfig (not the product): cluster facts for metrics.
package com.epicentric.metrics.agent.mbeans.config;

import java.util.ArrayList;
import java.util.List;

import com.epicentric.common.Props;
import com.epicentric.metrics.data.MetricsLogElement;

public class ClusterConfig {
	public String getClusterTag() {
		String tag = Props.getProperty("cluster.tag");
		return (tag != null) ? tag : "cluster1";
	}

	public String getDB() {
		return "Derby";
	}

	public String getDBVersion() {
		return "10";
	}

	public List getAllMetricsLogElements() {
		List list = new ArrayList();
		list.add(new MetricsLogElement("clusterTag", getClusterTag()));
		list.add(new MetricsLogElement("db", getDB()));
		list.add(new MetricsLogElement("dbVersion", getDBVersion()));
		return list;
	}
}
