// Stand-in for Vignette Portal's com.epicentric.metrics.data.MetricsLogElement (not the product): one named configuration value.
package com.epicentric.metrics.data;

public class MetricsLogElement {
	private final String attributeName;
	private final Object attribute;

	public MetricsLogElement(String attributeName, Object attribute) {
		this.attributeName = attributeName;
		this.attribute = attribute;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public Object getAttribute() {
		return attribute;
	}
}
