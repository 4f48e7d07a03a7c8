/*
 * Turns a SwiXML attribute's text into the MetricsViewerFX.ClusterMetric constant of that exact
 * name; valueOf throws IllegalArgumentException when no constant matches.
 */
package com.lannobex.portalspy.metrics;

import org.jdom.Attribute;
import org.swixml.Converter;
import org.swixml.Localizer;

public class ClusterMetricConverter implements Converter {

    @Override
    public Object convert(Class type, Attribute attr, Localizer lz)
            throws Exception {
        String metricName = attr.getValue();
        return MetricsViewerFX.ClusterMetric.valueOf(metricName);
    }

    @Override
    public Class convertsTo() {
        return MetricsViewerFX.ClusterMetric.class;
    }

}
