// Stand-in for Vignette Portal's com.epicentric.deployment.DescriptorID (not the product): component type, id, version and title of a component archive.
package com.epicentric.deployment;

public class DescriptorID {
	private final String componentType;
	private final String componentID;
	private int majorVersion = 1;
	private int minorVersion = 0;
	private String build = "0";
	private String title;
	private String description;

	public DescriptorID(String componentType, String componentID) {
		this.componentType = componentType;
		this.componentID = componentID;
	}

	public DescriptorID(String componentType, String componentID, int majorVersion, int minorVersion, String build) {
		this(componentType, componentID);
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.build = build;
	}

	public String getComponentType() {
		return componentType;
	}

	public String getComponentID() {
		return componentID;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public String getBuild() {
		return build;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** Same type and id (any version). */
	public boolean matches(DescriptorID other) {
		return componentType.equals(other.componentType) && componentID.equals(other.componentID);
	}
}
