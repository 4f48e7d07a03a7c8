// Stand-in for Vignette Portal's com.vignette.portal.config.ConfigProperty (not the product): one property of the
// configuration console, with the getters the adapter reads into properties text.
package com.vignette.portal.config;

public class ConfigProperty {
	private final String propertyName;
	private final String dataType;
	private final String description;
	private final boolean editable;
	private String value;

	public ConfigProperty(String propertyName, String dataType, String value, String description, boolean editable) {
		this.propertyName = propertyName;
		this.dataType = dataType;
		this.value = value;
		this.description = description;
		this.editable = editable;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getDataType() {
		return dataType;
	}

	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isEditable() {
		return editable;
	}
}
