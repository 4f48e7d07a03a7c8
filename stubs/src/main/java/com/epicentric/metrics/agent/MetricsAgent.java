// Stand-in for Vignette Portal's com.epicentric.metrics.agent.MetricsAgent (not the product): collects usage metrics into the current report, in memory.
package com.epicentric.metrics.agent;

import java.util.Date;

import com.epicentric.common.Props;
import com.epicentric.metrics.data.MetricsReport;
import com.epicentric.metrics.data.MetricsReportElement;

public class MetricsAgent {
	private static final MetricsAgent INSTANCE = new MetricsAgent();
	private boolean metrics_enabled = !"false".equals(Props.getProperty("metrics.enabled"));
	private DataPersister dataPersister;
	private int reportId = 1;
	private Date reportStart = new Date();
	private MetricsReport currentReport = new MetricsReport(reportId);
	private final java.util.Set<String> users = new java.util.HashSet<String>();

	private MetricsAgent() {
		if (metrics_enabled) {
			load();
		}
	}

	public static MetricsAgent getInstance() {
		return INSTANCE;
	}

	public boolean isMetricsEnabled() {
		return metrics_enabled;
	}

	/** Loads or unloads the persister as metrics are switched on or off. */
	public void setMetricsAvailability(boolean available) {
		if (available) {
			load();
		} else {
			unload();
		}
	}

	private void load() {
		dataPersister = new DataPersister(this, intProperty("metrics.log.timeinterval", 300),
				intProperty("metrics.log.threshold", 100));
	}

	private void unload() {
		dataPersister = null;
	}

	private static int intProperty(String name, int defaultValue) {
		try {
			return Integer.parseInt(Props.getProperty(name));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Seconds between two reports. */
	public int getReportInterval() {
		return intProperty("metrics.report.interval", 86400);
	}

	public int getPersistenceInterval() {
		return (dataPersister != null) ? dataPersister.getInterval() : intProperty("metrics.log.timeinterval", 300);
	}

	public int getPersistenceThreshold() {
		return (dataPersister != null) ? dataPersister.getThreshold() : intProperty("metrics.log.threshold", 100);
	}

	/** When the next report starts. */
	public synchronized Date getReportDate() {
		return new Date(reportStart.getTime() + getReportInterval() * 1000L);
	}

	public synchronized int getReportId() {
		return reportId;
	}

	synchronized MetricsReport getCurrentReport() {
		return currentReport;
	}

	/** Counts one use of a portlet in the current report. */
	public synchronized void recordPortletUsage(String portletUID) {
		if (!metrics_enabled) {
			return;
		}
		MetricsReportElement top = portalUsage();
		MetricsReportElement usage = null;
		for (Object child : top.getChildren("PortletUsage")) {
			MetricsReportElement element = (MetricsReportElement) child;
			if (portletUID.equals(element.getAttribute("PortletUID"))) {
				usage = element;
			}
		}
		if (usage == null) {
			usage = new MetricsReportElement("PortletUsage");
			usage.addKey("PortletUID", portletUID);
			usage.setAttribute("Hits", Integer.valueOf(0));
			top.addChild(usage);
		}
		usage.setAttribute("Hits", Integer.valueOf(((Integer) usage.getAttribute("Hits")).intValue() + 1));
		usage.setAttribute("LastView", new Date());
		if (dataPersister != null) {
			dataPersister.eventRecorded();
		}
	}

	/** Counts one page view of a user in the current report (total views, unique users). */
	public synchronized void recordPageView(String userID) {
		if (!metrics_enabled) {
			return;
		}
		MetricsReportElement top = portalUsage();
		Object views = top.getAttribute("TotalPageViews");
		top.setAttribute("TotalPageViews", Integer.valueOf(views == null ? 1 : ((Integer) views).intValue() + 1));
		users.add(userID);
		top.setAttribute("UniqueUsers", Integer.valueOf(users.size()));
		if (dataPersister != null) {
			dataPersister.eventRecorded();
		}
	}

	/** The current report's portal usage element (dated by the report's close). */
	private MetricsReportElement portalUsage() {
		java.util.Iterator it = currentReport.iterator();
		if (it.hasNext()) {
			return (MetricsReportElement) it.next();
		}
		MetricsReportElement top = new MetricsReportElement("PortalUsage");
		top.setAttribute("ReportDate", getReportDate());
		currentReport.add(top);
		return top;
	}

	/** Closes the current report into the history and starts the next one. */
	synchronized void closeReport() {
		if (currentReport.iterator().hasNext()) {
			MetricsDBAgent.storeReport(currentReport, getReportInterval());
			reportId++;
			reportStart = new Date();
			currentReport = new MetricsReport(reportId);
			users.clear();
		}
	}
}
