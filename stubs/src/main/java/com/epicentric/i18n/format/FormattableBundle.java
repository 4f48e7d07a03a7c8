// Stand-in for Vignette Portal's com.epicentric.i18n.format.FormattableBundle (not the product): a text looked up by resource key in the portal's in-memory bundles.
package com.epicentric.i18n.format;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormattableBundle implements Formattable {
	private static final Map<String, String> TEXTS = new ConcurrentHashMap<String, String>();
	private final String bundle;
	private final String key;

	public FormattableBundle(String bundle, String key) {
		this.bundle = bundle;
		this.key = key;
	}

	/** Sets the text of a key of a bundle. */
	public static void putText(String bundle, String key, String text) {
		TEXTS.put(bundle + '#' + key, text);
	}

	public String format(FormattingContext context) {
		String text = TEXTS.get(bundle + '#' + key);
		return (text != null) ? text : bundle + "." + key;
	}
}
