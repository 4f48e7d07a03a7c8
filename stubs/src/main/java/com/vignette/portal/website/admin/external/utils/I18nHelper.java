// Stand-in for Vignette Portal's com.vignette.portal.website.admin.external.utils.I18nHelper (not the product): console texts by component and key.
package com.vignette.portal.website.admin.external.utils;

import java.text.MessageFormat;

import com.epicentric.i18n.format.Formattable;
import com.epicentric.i18n.format.FormattableBundle;
import com.epicentric.i18n.format.FormattingContext;

public class I18nHelper {
	public static Formattable getComponentFormattable(final String componentID, final String key,
			final String defaultText, final Object[] args) {
		return new Formattable() {
			public String format(FormattingContext context) {
				String bundle = componentID + ".i18n";
				String text = new FormattableBundle(bundle, key).format(context);
				if (text.equals(bundle + "." + key)) {
					text = defaultText;
				}
				return (args != null) ? MessageFormat.format(text, args) : text;
			}
		};
	}
}
