// Stand-in for Vignette Portal's com.epicentric.metrics.data.MetricsReport (not the product): the top elements of one report interval.
package com.epicentric.metrics.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetricsReport {
	private final int reportId;
	private final List<MetricsReportElement> elements = new ArrayList<MetricsReportElement>();

	public MetricsReport(int reportId) {
		this.reportId = reportId;
	}

	public int getReportId() {
		return reportId;
	}

	public synchronized void add(MetricsReportElement element) {
		elements.add(element);
	}

	public synchronized Iterator iterator() {
		return new ArrayList<MetricsReportElement>(elements).iterator();
	}

	/** The raw report, element names as namespaces. */
	public String toXML(String indent) {
		StringBuilder sb = new StringBuilder();
		Iterator it = iterator();
		while (it.hasNext()) {
			sb.append(((MetricsReportElement) it.next()).toXML(indent));
		}
		return sb.toString();
	}
}
