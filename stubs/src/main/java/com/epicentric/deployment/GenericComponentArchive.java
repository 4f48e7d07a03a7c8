// Stand-in for Vignette Portal's com.epicentric.deployment.GenericComponentArchive (not the product): an archive named by type, component ID and version.
package com.epicentric.deployment;

public class GenericComponentArchive extends AbstractComponentArchive {
	public GenericComponentArchive(String type, String componentID, int majorVersion, int minorVersion, String build) {
		super(type + ":" + componentID + ":" + majorVersion + "." + minorVersion + "." + build,
				new DescriptorID(type, componentID, majorVersion, minorVersion, build));
	}
}
