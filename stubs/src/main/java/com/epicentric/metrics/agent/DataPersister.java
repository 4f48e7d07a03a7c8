// Stand-in for Vignette Portal's com.epicentric.metrics.agent.DataPersister (not the product): writes the collected metrics to the (in-memory) metrics tables.
package com.epicentric.metrics.agent;

public class DataPersister {
	private final MetricsAgent agent;
	private final int interval;
	private final int threshold;
	private int events;

	DataPersister(MetricsAgent agent, int interval, int threshold) {
		this.agent = agent;
		this.interval = interval;
		this.threshold = threshold;
	}

	int getInterval() {
		return interval;
	}

	int getThreshold() {
		return threshold;
	}

	void eventRecorded() {
		if (++events >= threshold) {
			persist();
		}
	}

	/** What was collected stays in the current report (where the reporter reads it); the report closes at its report date. */
	private void persist() {
		events = 0;
		if (!new java.util.Date().before(agent.getReportDate())) {
			agent.closeReport();
		}
	}
}
