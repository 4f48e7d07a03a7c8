package com.lannobex.portalspy.metrics;

import org.jdom.Attribute;
import org.swixml.Converter;
import org.swixml.Localizer;

/**
 * Turns an XML attribute value into the PortletMetric constant with exactly that name; valueOf
 * throws IllegalArgumentException on an unknown name.
 */
public class PortletMetricConverter implements Converter {
	public Object convert(Class type, Attribute attr, Localizer lz)
			throws Exception {
		String metricName = attr.getValue();

		return MetricsViewerFX.PortletMetric.valueOf(metricName);
	}

	public Class convertsTo() {
		return MetricsViewerFX.PortletMetric.class;
	}
}
