// Stand-in for Vignette Portal's com.epicentric.i18n.format.FormattingContext (not the product): the locale to format for.
package com.epicentric.i18n.format;

import java.util.Locale;

public class FormattingContext {
	private static final FormattingContext DEFAULT = new FormattingContext(Locale.getDefault());
	private final Locale locale;

	public FormattingContext(Locale locale) {
		this.locale = locale;
	}

	public static FormattingContext getDefaultFormattingContext() {
		return DEFAULT;
	}

	public Locale getLocale() {
		return locale;
	}
}
