// Stand-in for Vignette Portal's com.epicentric.template.BrandingValue (not the product): one branding choice (a style or theme for some site, template, item or cell).
package com.epicentric.template;

import com.epicentric.navigation.MenuItem;
import com.epicentric.site.Site;

public class BrandingValue {
	private final String type;
	private final Style style;
	private final Theme theme;
	private final Site site;
	private final Template template;
	private final MenuItem menuItem;
	private final String cellID;
	private final boolean guestUser;

	private BrandingValue(String type, Style style, Theme theme, Site site, Template template, MenuItem menuItem,
			String cellID, boolean guestUser) {
		this.type = type;
		this.style = style;
		this.theme = theme;
		this.site = site;
		this.template = template;
		this.menuItem = menuItem;
		this.cellID = cellID;
		this.guestUser = guestUser;
	}

	public BrandingValue(String type, Style style, Site site, Template template, MenuItem menuItem, String cellID) {
		this(type, style, null, site, template, menuItem, cellID, false);
	}

	public BrandingValue(String type, Style style, Site site, Template template, MenuItem menuItem, String cellID,
			boolean guestUser) {
		this(type, style, null, site, template, menuItem, cellID, guestUser);
	}

	public BrandingValue(String type, Theme theme, Site site, Template template, MenuItem menuItem, String cellID) {
		this(type, null, theme, site, template, menuItem, cellID, false);
	}

	public BrandingValue(String type, Theme theme, Site site, Template template, MenuItem menuItem, String cellID,
			boolean guestUser) {
		this(type, null, theme, site, template, menuItem, cellID, guestUser);
	}

	public String getType() {
		return type;
	}

	public Style getStyle() {
		return style;
	}

	public Theme getTheme() {
		return theme;
	}

	public Site getSite() {
		return site;
	}

	public Template getTemplate() {
		return template;
	}

	public MenuItem getMenuItem() {
		return menuItem;
	}

	public String getCellID() {
		return cellID;
	}

	public boolean isGuestUser() {
		return guestUser;
	}
}
