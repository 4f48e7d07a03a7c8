// Stand-in for Vignette Portal's com.epicentric.metrics.agent.MetricsDBAgent (not the product): the stored metrics reports, in memory.
package com.epicentric.metrics.agent;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.epicentric.metrics.data.MetricsReport;

public class MetricsDBAgent {
	private static final Map<Integer, MetricsReport> REPORTS = new TreeMap<Integer, MetricsReport>();
	private static final Map<Integer, Integer> INTERVALS = new TreeMap<Integer, Integer>();

	static synchronized void storeReport(MetricsReport report, int interval) {
		REPORTS.put(Integer.valueOf(report.getReportId()), report);
		INTERVALS.put(Integer.valueOf(report.getReportId()), Integer.valueOf(interval));
	}

	static synchronized MetricsReport getReport(int reportId) {
		return REPORTS.get(Integer.valueOf(reportId));
	}

	/** Ids of the reports written from the persisted event log. */
	public static synchronized Set getHistoricalLogReportIds() {
		return new TreeSet<Integer>(REPORTS.keySet());
	}

	/** Report id to report interval (seconds) of the stored reports. */
	public static synchronized Map getHistoricalReportIdsAndIntervals() {
		return new TreeMap<Integer, Integer>(INTERVALS);
	}
}
