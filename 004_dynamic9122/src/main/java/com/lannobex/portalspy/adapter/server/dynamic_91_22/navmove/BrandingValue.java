/*
 * Extends the platform BrandingValue so a value can also carry the Page it belongs to. Only the
 * constructors that take a Page store one; the menu-item constructors leave getPage() returning
 * null.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.navigation.MenuItem;
import com.epicentric.page.Page;
import com.epicentric.site.Site;
import com.epicentric.template.Style;
import com.epicentric.template.Template;
import com.epicentric.template.Theme;

public class BrandingValue extends com.epicentric.template.BrandingValue {

	private Page page;

    public BrandingValue(String type, Style style, Site site, Template template, Page page) {
        super(type, style, site, template, null, null);
        this.page = page;
    }

    public BrandingValue(String type, Style style, Site site, Template template, MenuItem menuItem, String cellID, boolean guestUser) {
        super(type, style, site, template, menuItem, cellID, guestUser);
    }

    /**
     * The theme is passed in the style position of the superclass constructor, with template, menu
     * item and cell ID all null.
     */
    public BrandingValue(String type, Site site, Page page, Theme theme) {
        super(type, theme, site, null, null, null);
        this.page = page;
    }

    public BrandingValue(String type, Theme theme, Site site, Template template, MenuItem menuItem, String cellID, boolean guestUser) {
        super(type, theme, site, template, menuItem, cellID, guestUser);
    }

    public Page getPage() {
        return this.page;
    }
}
