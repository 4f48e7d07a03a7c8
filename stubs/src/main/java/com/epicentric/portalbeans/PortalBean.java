// Stand-in for Vignette Portal's com.epicentric.portalbeans.PortalBean (not the product): a legacy portlet ("module") instance.
package com.epicentric.portalbeans;

import com.epicentric.uid.UniquelyIdentifiable;

public class PortalBean implements UniquelyIdentifiable {
	private final String uid;
	private String title;

	public PortalBean(String uid, String title) {
		this.uid = uid;
		this.title = title;
	}

	public String getUID() {
		return uid;
	}

	public String getUIDType() {
		return "Modules";
	}

	public String getTitle() {
		return title;
	}

	private String descriptorID;

	/** The id of the bean's descriptor (PBD). */
	public String getDescriptorID() {
		return descriptorID;
	}

	public void setDescriptorID(String descriptorID) {
		this.descriptorID = descriptorID;
	}
}
