// Stand-in for Vignette Portal's com.epicentric.metrics.agent.Reporter (not the product): a metrics report by id (the current one or a stored one).
package com.epicentric.metrics.agent;

import com.epicentric.metrics.data.MetricsReport;

public class Reporter {
	public static MetricsReport getMetricsReport(int reportId) {
		MetricsAgent agent = MetricsAgent.getInstance();
		if (reportId == agent.getReportId()) {
			return agent.getCurrentReport();
		}
		return MetricsDBAgent.getReport(reportId);
	}
}
