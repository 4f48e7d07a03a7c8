// Stand-in for Vignette Portal's com.epicentric.i18n.format.Formattable (not the product): text that can be rendered for a locale.
package com.epicentric.i18n.format;

public interface Formattable {
	String format(FormattingContext context);
}
