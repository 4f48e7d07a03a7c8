// Stand-in for Vignette Portal's com.epicentric.common.StringUtils (not the product).
package com.epicentric.common;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmptyIgnoreWhitespace(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String replace(String s, String from, String to) {
		return (s == null) ? null : s.replace(from, to);
	}

	public static String encodeXMLText(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
