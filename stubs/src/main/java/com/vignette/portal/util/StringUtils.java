// Stand-in for Vignette Portal's com.vignette.portal.util.StringUtils (not the product): string tests.
package com.vignette.portal.util;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmptyIgnoreWhitespace(String s) {
		return s == null || s.trim().length() == 0;
	}
}
