// Stand-in for Vignette Portal's com.epicentric.template.BrandingManager (not the product): which theme/style applies where, kept as association groups in memory.
package com.epicentric.template;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.epicentric.association.AssociationQuery;
import com.epicentric.navigation.MenuItem;
import com.epicentric.site.Site;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;

public class BrandingManager {
	private static final BrandingManager INSTANCE = new BrandingManager();
	private static final String THEME = "com.epicentric.template.Theme";
	private static final String GRID = "com.epicentric.template.Style.Grid";
	private static final String STYLE = "com.epicentric.template.Style";
	private static final String SITE = "com.epicentric.site.Site";
	private static final String MENU_ITEM = "com.epicentric.navigation.MenuItem";
	private static final String TEMPLATE = "com.epicentric.template.Template";
	private static final String CELL = "cell";

	/** Association group (friendly ID) -> query and key type -> associated UID. */
	private final Map<String, Map<String, String>> allAssociationGroups = new LinkedHashMap<String, Map<String, String>>();

	public static BrandingManager getInstance() {
		return INSTANCE;
	}

	private synchronized String genericGet(String friendlyID, AssociationQuery query, String keyType) {
		Map<String, String> group = allAssociationGroups.get(friendlyID);
		return (group != null) ? group.get(query + ":" + keyType) : null;
	}

	private synchronized void genericSet(String friendlyID, AssociationQuery query, String keyType, String uid) {
		Map<String, String> group = allAssociationGroups.get(friendlyID);
		if (group == null) {
			group = new HashMap<String, String>();
			allAssociationGroups.put(friendlyID, group);
		}
		if (uid == null) {
			group.remove(query + ":" + keyType);
		} else {
			group.put(query + ":" + keyType, uid);
		}
	}

	private static String group(String name, boolean guestUser) {
		return name + (guestUser ? ".guest" : ".standard");
	}

	private static AssociationQuery query(String key1, String value1, String key2, String value2) {
		AssociationQuery query = new AssociationQuery();
		if (key1 != null) {
			query.setValue(key1, value1);
		}
		if (key2 != null) {
			query.setValue(key2, value2);
		}
		return query;
	}

	private Style style(String friendlyID, AssociationQuery query, String keyType) {
		String uid = genericGet(friendlyID, query, keyType);
		try {
			return (uid != null) ? (Style) UIDRegistry.getInstance().getObjectFromUID(uid) : null;
		} catch (UIDException e) {
			return null;
		}
	}

	private Theme theme(String friendlyID, AssociationQuery query) {
		String uid = genericGet(friendlyID, query, THEME);
		return (uid != null) ? ThemeManager.getInstance().getThemeByUID(uid) : null;
	}

	private static String uid(Object o) {
		if (o instanceof Style) {
			return ((Style) o).getUID();
		}
		return (o != null) ? ((Theme) o).getUID() : null;
	}

	// system-wide

	public Theme getSystemDefaultTheme(boolean guestUser) {
		return theme(group("SystemThemes", guestUser), query(null, null, null, null));
	}

	public void setSystemDefaultTheme(Theme theme, boolean guestUser) {
		genericSet(group("SystemThemes", guestUser), query(null, null, null, null), THEME, uid(theme));
	}

	public void setSystemConsoleTheme(Theme theme) {
		genericSet("SystemConsoleThemes.standard", query(null, null, null, null), THEME, uid(theme));
	}

	public Style getSystemDefaultGridStyle(boolean guestUser) {
		return style(group("SystemGridStyles", guestUser), query(null, null, null, null), GRID);
	}

	public void setSystemDefaultGridStyle(Style style, boolean guestUser) {
		genericSet(group("SystemGridStyles", guestUser), query(null, null, null, null), GRID, uid(style));
	}

	public Style getSystemPageContentStyle(Template template, boolean guestUser) {
		return style(group("SystemPageContentStyles", guestUser), query(TEMPLATE, template.getUID(), null, null), STYLE);
	}

	public Style getSystemPageContentGridStyle(Template template, boolean guestUser) {
		return style(group("SystemPageContentGridStyles", guestUser), query(TEMPLATE, template.getUID(), null, null), GRID);
	}

	public void setSystemPageContentGridStyle(Style style, Template template, boolean guestUser) {
		genericSet(group("SystemPageContentGridStyles", guestUser), query(TEMPLATE, template.getUID(), null, null), GRID,
				uid(style));
	}

	public Theme getSystemPageContentTheme(Template template, boolean guestUser) {
		return theme(group("SystemPageContentThemes", guestUser), query(TEMPLATE, template.getUID(), null, null));
	}

	public void setSystemPageContentTheme(Theme theme, Template template, boolean guestUser) {
		genericSet(group("SystemPageContentThemes", guestUser), query(TEMPLATE, template.getUID(), null, null), THEME,
				uid(theme));
	}

	// per site

	public void setSiteConsoleTheme(Theme theme, Site site) {
		genericSet("SiteConsoleThemes.standard", query(SITE, site.getUID(), null, null), THEME, uid(theme));
	}

	public void setSiteDefaultTheme(Theme theme, Site site, boolean guestUser) {
		genericSet(group("SiteThemes", guestUser), query(SITE, site.getUID(), null, null), THEME, uid(theme));
	}

	public void setSiteDefaultGridStyle(Style style, Site site, boolean guestUser) {
		genericSet(group("SiteGridStyles", guestUser), query(SITE, site.getUID(), null, null), GRID, uid(style));
	}

	public Style getSiteMenuItemGridStyle(Site site, MenuItem menuItem, boolean guestUser) {
		return style(group("SiteMenuItemGridStyles", guestUser), query(SITE, site.getUID(), MENU_ITEM, menuItem.getUID()),
				GRID);
	}

	public void setSiteMenuItemGridStyle(Style style, Site site, MenuItem menuItem, boolean guestUser) {
		genericSet(group("SiteMenuItemGridStyles", guestUser), query(SITE, site.getUID(), MENU_ITEM, menuItem.getUID()),
				GRID, uid(style));
	}

	public Theme getSiteMenuItemTheme(Site site, MenuItem menuItem, boolean guestUser) {
		return theme(group("SiteMenuItemThemes", guestUser), query(SITE, site.getUID(), MENU_ITEM, menuItem.getUID()));
	}

	public void setSiteMenuItemTheme(Theme theme, Site site, MenuItem menuItem, boolean guestUser) {
		genericSet(group("SiteMenuItemThemes", guestUser), query(SITE, site.getUID(), MENU_ITEM, menuItem.getUID()),
				THEME, uid(theme));
	}

	public Style getSitePanelChromeStyle(Site site, String cellID, boolean guestUser) {
		return style(group("SitePanelChromeStyles", guestUser), query(SITE, site.getUID(), CELL, cellID), STYLE);
	}

	public void setSitePanelChromeStyle(Style style, Site site, String cellID, boolean guestUser) {
		genericSet(group("SitePanelChromeStyles", guestUser), query(SITE, site.getUID(), CELL, cellID), STYLE,
				uid(style));
	}

	public Style getSitePageContentStyle(Site site, Template template, boolean guestUser) {
		return style(group("SitePageContentStyles", guestUser), query(SITE, site.getUID(), TEMPLATE, template.getUID()),
				STYLE);
	}

	public void setSitePageContentStyle(Style style, Site site, Template template, boolean guestUser) {
		genericSet(group("SitePageContentStyles", guestUser), query(SITE, site.getUID(), TEMPLATE, template.getUID()),
				STYLE, uid(style));
	}

	public Style getSitePageContentGridStyle(Site site, Template template, boolean guestUser) {
		return style(group("SitePageContentGridStyles", guestUser),
				query(SITE, site.getUID(), TEMPLATE, template.getUID()), GRID);
	}

	public void setSitePageContentGridStyle(Style style, Site site, Template template, boolean guestUser) {
		genericSet(group("SitePageContentGridStyles", guestUser), query(SITE, site.getUID(), TEMPLATE, template.getUID()),
				GRID, uid(style));
	}

	public Theme getSitePageContentTheme(Site site, Template template, boolean guestUser) {
		return theme(group("SitePageContentThemes", guestUser), query(SITE, site.getUID(), TEMPLATE, template.getUID()));
	}

	public void setSitePageContentTheme(Theme theme, Site site, Template template, boolean guestUser) {
		genericSet(group("SitePageContentThemes", guestUser), query(SITE, site.getUID(), TEMPLATE, template.getUID()),
				THEME, uid(theme));
	}
}
