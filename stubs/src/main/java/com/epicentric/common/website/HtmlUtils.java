// Stand-in for Vignette Portal's com.epicentric.common.website.HtmlUtils (not the product): web paths from the portal properties.
package com.epicentric.common.website;

import com.epicentric.common.Props;

public class HtmlUtils {
	/** The path property (e.g. "portal.enduser.image.path"), "" when unset. */
	public static String getPath(String key) {
		String path = Props.getProperty(key);
		return (path != null) ? path : "";
	}
}
