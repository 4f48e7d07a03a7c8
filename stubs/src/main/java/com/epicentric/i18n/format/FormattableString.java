// Stand-in for Vignette Portal's com.epicentric.i18n.format.FormattableString (not the product): a fixed text.
package com.epicentric.i18n.format;

import java.util.Locale;

public class FormattableString implements Formattable {
	private final String text;

	public FormattableString(String text) {
		this.text = text;
	}

	public FormattableString(String text, Locale locale) {
		this.text = text;
	}

	public String format(FormattingContext context) {
		return text;
	}

	public String toString() {
		return text;
	}
}
