// Stand-in for Vignette Portal's com.epicentric.uid.UIDNotFoundException (not the product): no object has the UID.
package com.epicentric.uid;

public class UIDNotFoundException extends UIDException {
	private final String source;

	public UIDNotFoundException(String source) {
		super("UID not found: " + source);
		this.source = source;
	}

	public String getSource() {
		return source;
	}
}
