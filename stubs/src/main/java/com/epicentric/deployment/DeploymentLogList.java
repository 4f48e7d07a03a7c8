// Stand-in for Vignette Portal's com.epicentric.deployment.DeploymentLogList (not the product): the logs of one import, by category.
package com.epicentric.deployment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeploymentLogList {
	private final Map<String, List<DeploymentLog>> statusLogs = new LinkedHashMap<String, List<DeploymentLog>>();

	public void add(String category, DeploymentLog log) {
		List<DeploymentLog> list = statusLogs.get(category);
		if (list == null) {
			list = new ArrayList<DeploymentLog>();
			statusLogs.put(category, list);
		}
		list.add(log);
	}

	/** Category to list of DeploymentLog. */
	public Map getStatusLogs() {
		return statusLogs;
	}
}
