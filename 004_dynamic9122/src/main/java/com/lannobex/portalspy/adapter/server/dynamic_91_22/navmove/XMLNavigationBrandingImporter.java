/*
 * Imports a "branding-list" XML element into the portal. Each "branding" element below it is
 * routed by the text of its "branding-type" child to a setter. The setter turns UID strings into
 * portal objects through UIDRegistry and applies the style or theme through BrandingManager or
 * BrandingUtils. A failure on one branding is logged and the loop moves on. For most site-level
 * types, when UndoOperationManager asks for undo, the value already in place is read before it is
 * overwritten. It is wrapped in a BrandingUndoOperation, which exports it back to a branding node
 * that importBranding can replay later.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.deployment.ImportException;
import com.epicentric.deployment.XMLImporterBase;
import com.epicentric.deployment.XMLMasterExporter;
import com.epicentric.deployment.XMLMasterImporter;
import com.epicentric.dom.DOMUtils;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.navigation.MenuItem;
import com.epicentric.page.Page;
import com.epicentric.site.Site;
import com.epicentric.template.BrandingManager;
import com.epicentric.template.Style;
import com.epicentric.template.Template;
import com.epicentric.template.TemplateManager;
import com.epicentric.template.Theme;
import com.epicentric.template.XMLBrandingExporter;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UIDNotFoundException;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.log.LogWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Claims the "branding-list" responsibility and names menu, page and theme lists as dependencies,
 * because brandings refer to site, page, menu item, style, theme and template UIDs.
 */
public class XMLNavigationBrandingImporter extends XMLImporterBase {

	/**
	 * Used only for debug output: unknown branding types, and UIDs that fail to resolve in the
	 * setters that accept a null style or theme.
	 */
	private static final LogWrapper LOG =
            new LogWrapper(XMLNavigationBrandingImporter.class);

	/**
	 * The undo paths later cast getMasterImporter() to MasterMenuImporter, so when undo is needed
	 * the master passed here must be of that type, or a ClassCastException is thrown.
	 */
	public XMLNavigationBrandingImporter(XMLMasterImporter masterImporter) {
		super(masterImporter);
	}

	/**
	 * Returns a Collection of String constants representing the responsibility
	 * of this XMLImporter
	 *
	 * @return Collection
	 */
	public Collection getResponsibilities() {
		return Collections.singleton("branding-list");
	}

	/**
	 * Returns a fresh list on each call, so callers may change it without affecting later calls.
	 */
	public Collection getDependencies() {
		Collection result = new LinkedList();
		result.add("menu-list");
		result.add("page-list");
		result.add("theme-list");
		return result;
	}

	/**
	 * Nodes with any other name are ignored without a log entry. getElementsByTagName matches
	 * "branding" elements at any depth below the list, not only direct children, and visits them
	 * in document order. Each ImportException is caught per item, so one bad branding is logged
	 * and the rest are still applied.
	 */
	public void importObject(Node brandingList) throws ImportException {
		if ("branding-list".equals(brandingList.getNodeName())) {
			Element element = (Element) brandingList;
			NodeList brandings = element.getElementsByTagName("branding");
			// Logs the start of the branding import at level 1 before any branding is processed,
			// so the summary shows it even when every item fails.
			getLogger().log(1, "Brandings",
							"branding-list",
							new FormattableString("branding-list", Locale.US),
							new FormattableString("Starting ...", Locale.US));

			for (int i=0; i<brandings.getLength(); i++) {
				try {
					importBranding(brandings.item(i));
				} catch (ImportException e) {
					logFailure(brandings.item(i), e);
				}
			}
		}
	}

	/**
	 * Rebuilds the same label that the success path uses from the node's own children. For
	 * example, type "site-page-theme" with guest-user "true" logs "site-page-theme for guest
	 * user". Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
	 * value logs "non guest user".
	 */
	private void logFailure(Node node, Throwable e) {
		String type         = DOMUtils.getChildValue(node, "branding-type");
		String sGuestUser   = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser   = Boolean.valueOf(sGuestUser).booleanValue();
		String guest        = guestUser?"guest user":"non guest user";
               
		getLogger().logFailure(e, "Brandings", type,
							   new FormattableString(type + " for " + guest,Locale.US),
							   new FormattableString(e.getMessage(), Locale.US));
	}

	/**
	 * Package-private because it has two callers: importObject for each imported branding, and
	 * BrandingUndoOperation.undo to replay a saved prior value. Type matching is exact and
	 * case-sensitive. An unknown type is only debug-logged and falls through to logSuccess,
	 * because nothing in the chain throws for it.
	 */
	void importBranding(Node node) throws ImportException {
		String type         = DOMUtils.getChildValue(node, "branding-type");
		String sGuestUser   = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser   = Boolean.valueOf(sGuestUser).booleanValue();
                

		try {

			if (type.equals("system-default-grid-style")) {
				setSystemDefaultGridStyle(node);
			} else if (type.equals("system-page-content-grid-style")) {
				setSystemPageContentGridStyle(node);
			} else if (type.equals("site-default-grid-style")) {
				setSiteDefaultGridStyle(node);
			} else if (type.equals("site-page-content-grid-style")) {
				setSitePageContentGridStyle(node);
			} else if (type.equals("site-page-content-style")) {
				setSitePageContentStyle(node);
			} else if (type.equals("site-menuitem-grid-style")) {
				setSiteMenuItemGridStyle(node);
			} else if (type.equals("site-panel-chrome-style")) {
				setSitePanelChromeStyle(node);
			} else if (type.equals("site-page-grid-style")) {
				setSitePageGridStyle(node);
			} else if (type.equals("site-page-theme")) {
				setSitePageTheme(node);
			}
			else if (type.equals("system-console-theme")) {
				setSystemConsoleTheme(node);
			} else if (type.equals("system-default-theme")) {
				setSystemDefaultTheme(node);
			} else if (type.equals("system-page-content-theme")) {
				setSystemPageContentTheme(node);
			}
			else if (type.equals("site-console-theme")) {
				setSiteConsoleTheme(node);
			} else if (type.equals("site-default-theme")) {
				setSiteDefaultTheme(node);
			} else if (type.equals("site-page-content-theme")) {
				setSitePageContentTheme(node);
			} else if (type.equals("site-menuitem-theme")) {
				setSiteMenuItemTheme(node);
			} else {
				LOG.debug("[Import] [Branding] Invalid branding type " + type);
			}
		} catch (UIDNotFoundException ex) {
			ex.getSource();
			getLogger().log(3, "Brandings", type,
							new FormattableString(type, Locale.US),
							new FormattableString("cannot be found", Locale.US));
			throw new ImportException(ex);
		} catch (UIDException ex) {
			throw new ImportException(ex);
		}

		// Reached only if no exception was thrown, so each branding gets either a success entry
		// here or a failure entry from logFailure, never both.
		String guest        = guestUser?"guest user":"non guest user";

		getLogger().logSuccess("Brandings", type,
							   new FormattableString(type + " for " + guest,Locale.US));

	}


	/**
	 * System-wide and not scoped to a site, and records no undo. An unresolvable style UID throws
	 * UIDException, which importBranding turns into an ImportException.
	 */
	private void setSystemDefaultGridStyle(Node node) throws UIDException {
		DOMUtils.getChildValue(node, "branding-type");
		String styleUID = DOMUtils.getChildValue(node, "style-uid");
		String sGuestUser = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser = Boolean.valueOf(sGuestUser).booleanValue();

		Style style = (Style) UIDRegistry.getInstance().getObjectFromUID(styleUID);

		BrandingManager.getInstance().setSystemDefaultGridStyle(style, guestUser);
	}

	/**
	 * Scoped by template as well as by the guest flag. Both the style and the template must
	 * resolve, or nothing is set.
	 */
	private void setSystemPageContentGridStyle(Node node) throws UIDException {
		DOMUtils.getChildValue(node, "branding-type");
		String styleUID = DOMUtils.getChildValue(node, "style-uid");
		String templateUID = DOMUtils.getChildValue(node, "template-uid");
		String sGuestUser = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser = Boolean.valueOf(sGuestUser).booleanValue();

		Style style = (Style) UIDRegistry.getInstance().getObjectFromUID(styleUID);
		Template template = (Template) UIDRegistry.getInstance().getObjectFromUID(templateUID);

		BrandingManager.getInstance().setSystemPageContentGridStyle(style, template, guestUser);
	}

	private void setSiteDefaultGridStyle(Node node) throws UIDException {
		DOMUtils.getChildValue(node, "branding-type");
		String styleUID = DOMUtils.getChildValue(node, "style-uid");
		String siteUID = DOMUtils.getChildValue(node, "site-uid");
		String sGuestUser = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser = Boolean.valueOf(sGuestUser).booleanValue();

		Style style = (Style) UIDRegistry.getInstance().getObjectFromUID(styleUID);
		Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(siteUID);

		BrandingManager.getInstance().setSiteDefaultGridStyle(style, site, guestUser);
	}

	/**
	 * The prior value is captured before the set call, because afterwards the getter would return
	 * the imported style. The undo template is looked up by the friendly ID stored on the prior
	 * style, not taken from the imported template. When no prior style exists, no undo is
	 * recorded, so undo cannot clear a style that this import added.
	 */
	private void setSitePageContentGridStyle(Node node) throws UIDException {
		DOMUtils.getChildValue(node, "branding-type");
		String styleUID = DOMUtils.getChildValue(node, "style-uid");
		String siteUID = DOMUtils.getChildValue(node, "site-uid");
		String templateUID = DOMUtils.getChildValue(node, "template-uid");
		String sGuestUser = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser = Boolean.valueOf(sGuestUser).booleanValue();

		Style style = (Style) UIDRegistry.getInstance().getObjectFromUID(styleUID);
		Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(siteUID);
		Template template = (Template) UIDRegistry.getInstance().getObjectFromUID(templateUID);

		if (UndoOperationManager.isUndoNeeded()) {
			Style undoStyle = BrandingManager.getInstance().getSitePageContentGridStyle(site, template, guestUser);

			if (undoStyle != null) {
				String templateFID = undoStyle.getTemplateFriendlyID();
				Template undoTemplate = TemplateManager.getInstance().getTemplateByFriendlyID(templateFID);

				// The unused template, menu item and cell slots are null. The type string must
				// match the branch in importBranding so the replay reaches this setter again.
				BrandingValue branding = new BrandingValue(
					"site-page-content-grid-style",
					undoStyle, site, undoTemplate, null, null, guestUser);

				String masterSiteUID = ((MasterMenuImporter)getMasterImporter()).getSiteUID();

				UndoOperationManager.addUndo(new BrandingUndoOperation(branding, masterSiteUID));
			}
		}

		BrandingManager.getInstance().setSitePageContentGridStyle(style, site, template, guestUser);
	}


	/**
	 * Follows the same undo pattern as the content grid style, but the undo value reuses the
	 * template resolved from the imported node, not a lookup by friendly ID.
	 */
	private void setSitePageContentStyle(Node node) throws UIDException {

		DOMUtils.getChildValue(node, "branding-type");
		String styleUID = DOMUtils.getChildValue(node, "style-uid");
		String siteUID = DOMUtils.getChildValue(node, "site-uid");
		String templateUID = DOMUtils.getChildValue(node, "template-uid");
		String sGuestUser = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser = Boolean.valueOf(sGuestUser).booleanValue();

		Style style = (Style) UIDRegistry.getInstance().getObjectFromUID(styleUID);
		Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(siteUID);
		Template template = (Template) UIDRegistry.getInstance().getObjectFromUID(templateUID);

		if (UndoOperationManager.isUndoNeeded()) {
			Style undoStyle = BrandingManager.getInstance().getSitePageContentStyle(site, template, guestUser);

			if (undoStyle != null) {
				BrandingValue branding = new BrandingValue(
					"site-page-content-style",
					undoStyle, site, template, null, null, guestUser);

				String masterSiteUID = ((MasterMenuImporter)getMasterImporter()).getSiteUID();

				UndoOperationManager.addUndo(new BrandingUndoOperation(branding, masterSiteUID));
			}
		}

		BrandingManager.getInstance().setSitePageContentStyle(style, site, template, guestUser);
	}


	/**
	 * Tolerates an unresolvable style. The UIDException is caught, the style stays null, and null
	 * is passed to the setter, while the site and menu item must still resolve or the whole
	 * branding fails. Undo is recorded only when a prior style exists.
	 */
	private void setSiteMenuItemGridStyle(Node node) throws UIDException {
		DOMUtils.getChildValue(node, "branding-type");
		String styleUID = DOMUtils.getChildValue(node, "style-uid");
		String siteUID = DOMUtils.getChildValue(node, "site-uid");
		String menuItemUID = DOMUtils.getChildValue(node, "menuitem-uid");
		String sGuestUser = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser = Boolean.valueOf(sGuestUser).booleanValue();

		Style style = null;
                try {
                    style = (Style) UIDRegistry.getInstance().getObjectFromUID(styleUID);
                }
                catch (UIDException ex) {
                    LOG.debug("Setting grid style to null on menu menuItemUID: " + menuItemUID + " for site siteUID: " + siteUID);
                }
		Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(siteUID);
		MenuItem menuItem = (MenuItem) UIDRegistry.getInstance().getObjectFromUID(menuItemUID);

		if (UndoOperationManager.isUndoNeeded()) {
			Style undoStyle = BrandingManager.getInstance().getSiteMenuItemGridStyle(site, menuItem, guestUser);

			if (undoStyle != null) {
				BrandingValue branding = new BrandingValue(
					"site-menuitem-grid-style",
					undoStyle, site, null, menuItem, null, guestUser);

				String masterSiteUID = ((MasterMenuImporter)getMasterImporter()).getSiteUID();

				UndoOperationManager.addUndo(new BrandingUndoOperation(branding, masterSiteUID));
			}
		}

		BrandingManager.getInstance().setSiteMenuItemGridStyle(style, site, menuItem, guestUser);
	}

	/**
	 * The cell ID is used as a raw string and is never resolved through UIDRegistry. It keys both
	 * the undo lookup and the set call.
	 */
	private void setSitePanelChromeStyle(Node node) throws UIDException {

		DOMUtils.getChildValue(node, "branding-type");
		String styleUID = DOMUtils.getChildValue(node, "style-uid");
		String siteUID = DOMUtils.getChildValue(node, "site-uid");
		String cellID = DOMUtils.getChildValue(node, "cell-id");
		String sGuestUser = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser = Boolean.valueOf(sGuestUser).booleanValue();

		Style style = (Style) UIDRegistry.getInstance().getObjectFromUID(styleUID);
		Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(siteUID);

		if (UndoOperationManager.isUndoNeeded()) {
			Style undoStyle = BrandingManager.getInstance().getSitePanelChromeStyle(site, cellID, guestUser);

			if (undoStyle != null) {
				BrandingValue branding = new BrandingValue(
					"site-panel-chrome-style",
					undoStyle, site, null, null, cellID, guestUser);

				String masterSiteUID = ((MasterMenuImporter)getMasterImporter()).getSiteUID();

				UndoOperationManager.addUndo(new BrandingUndoOperation(branding, masterSiteUID));
			}
		}

		BrandingManager.getInstance().setSitePanelChromeStyle(style, site, cellID, guestUser);
	}

	/**
	 * Has no guest-user flag and goes through BrandingUtils, not BrandingManager. Unlike the
	 * BrandingManager-based setters, it records undo even when the prior style is null. It uses
	 * the shorter BrandingValue constructor that takes a page.
	 */
	private void setSitePageGridStyle(Node node) throws UIDException {
		DOMUtils.getChildValue(node, "branding-type");
		String siteUID = DOMUtils.getChildValue(node, "site-uid");
		String styleUID = DOMUtils.getChildValue(node, "style-uid");
		String pageUID = DOMUtils.getChildValue(node, "page-uid");

		Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(siteUID);
		// A style UID that does not resolve leaves the grid null, so the page's grid style is set
		// to null. The site and page lookups are not protected this way.
		Style grid = null;
                try {
                    grid = (Style) UIDRegistry.getInstance().getObjectFromUID(styleUID);
                }
                catch (UIDException ex) {
                    LOG.debug("Setting grid style to null on page pageUID: " + pageUID + " for site siteUID: " + siteUID);
                }
		Page page = (Page) UIDRegistry.getInstance().getObjectFromUID(pageUID);

		if (UndoOperationManager.isUndoNeeded()) {
			Style undoStyle = BrandingUtils.getSitePageGridStyle(site, page);
			BrandingValue branding = new BrandingValue(
					"site-page-grid-style", undoStyle, site, null, page);

			String masterSiteUID = ((MasterMenuImporter)getMasterImporter()).getSiteUID();

			UndoOperationManager.addUndo(new BrandingUndoOperation(branding, masterSiteUID));
		}

		BrandingUtils.setSitePageGridStyle(site, page, grid);
	}

	/**
	 * Does not read "branding-type" or "guest-user". It follows the same rules as the page grid
	 * style: a theme that cannot be resolved becomes null, and undo is recorded unconditionally
	 * with the prior theme, which may itself be null.
	 */
	private void setSitePageTheme(Node node) throws UIDException {
		String themeUID = DOMUtils.getChildValue(node, "theme-uid");
		String siteUID = DOMUtils.getChildValue(node, "site-uid");
		String pageUID = DOMUtils.getChildValue(node, "page-uid");

		Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(siteUID);
		Theme theme = null;
                try {
		    theme = (Theme) UIDRegistry.getInstance().getObjectFromUID(themeUID);
                }
                catch (UIDException ex) {
                    LOG.debug("Setting theme to null on page pageUID: " + pageUID + " for site siteUID: " + siteUID);
                }
		Page page = (Page) UIDRegistry.getInstance().getObjectFromUID(pageUID);

		if (UndoOperationManager.isUndoNeeded()) {
			Theme undoTheme = BrandingUtils.getSitePageTheme(site, page);
			BrandingValue branding = new BrandingValue(
					"site-page-theme", site, page, undoTheme);

			String masterSiteUID = ((MasterMenuImporter)getMasterImporter()).getSiteUID();

			UndoOperationManager.addUndo(new BrandingUndoOperation(branding, masterSiteUID));
		}

		BrandingUtils.setSitePageTheme(site, page, theme);
	}


	/**
	 * System-wide and not split by guest user. Records no undo, and the theme must resolve or the
	 * branding fails.
	 */
	private void setSystemConsoleTheme(Node node) throws UIDException {
		DOMUtils.getChildValue(node, "branding-type");
		String themeUID = DOMUtils.getChildValue(node, "theme-uid");

		Theme theme = (Theme) UIDRegistry.getInstance().getObjectFromUID(themeUID);

		BrandingManager.getInstance().setSystemConsoleTheme(theme);
	}

	/**
	 * Records no undo, and the theme must resolve or the branding fails.
	 */
	private void setSystemDefaultTheme(Node node) throws UIDException {
		DOMUtils.getChildValue(node, "branding-type");
		String themeUID = DOMUtils.getChildValue(node, "theme-uid");
		String sGuestUser = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser = Boolean.valueOf(sGuestUser).booleanValue();

		Theme theme = (Theme) UIDRegistry.getInstance().getObjectFromUID(themeUID);

		BrandingManager.getInstance().setSystemDefaultTheme(theme, guestUser);
	}

	/**
	 * Same as the system default theme but keyed by template too. Both UIDs must resolve.
	 */
	private void setSystemPageContentTheme(Node node) throws UIDException {
		DOMUtils.getChildValue(node, "branding-type");
		String themeUID = DOMUtils.getChildValue(node, "theme-uid");
		String templateUID = DOMUtils.getChildValue(node, "template-uid");
		String sGuestUser = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser = Boolean.valueOf(sGuestUser).booleanValue();

		Theme theme = (Theme) UIDRegistry.getInstance().getObjectFromUID(themeUID);
		Template template = (Template) UIDRegistry.getInstance().getObjectFromUID(templateUID);

		BrandingManager.getInstance().setSystemPageContentTheme(theme, template, guestUser);
	}

	/**
	 * Keyed only by site, with no guest flag and no undo.
	 */
	private void setSiteConsoleTheme(Node node) throws UIDException {
		DOMUtils.getChildValue(node, "branding-type");
		String themeUID = DOMUtils.getChildValue(node, "theme-uid");
		String siteUID = DOMUtils.getChildValue(node, "site-uid");

		Theme theme = (Theme) UIDRegistry.getInstance().getObjectFromUID(themeUID);
		Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(siteUID);

		BrandingManager.getInstance().setSiteConsoleTheme(theme, site);
	}

	/**
	 * Keyed by site and guest flag. Records no undo, and both UIDs must resolve.
	 */
	private void setSiteDefaultTheme(Node node) throws UIDException {
		DOMUtils.getChildValue(node, "branding-type");
		String themeUID = DOMUtils.getChildValue(node, "theme-uid");
		String siteUID = DOMUtils.getChildValue(node, "site-uid");
		String sGuestUser = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser = Boolean.valueOf(sGuestUser).booleanValue();

		Theme theme = (Theme) UIDRegistry.getInstance().getObjectFromUID(themeUID);
		Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(siteUID);

		BrandingManager.getInstance().setSiteDefaultTheme(theme, site, guestUser);
	}

	/**
	 * An unresolvable theme becomes null and is passed on to the setter. Undo is recorded only
	 * when a prior theme exists for the same site, template and guest flag.
	 */
	private void setSitePageContentTheme(Node node) throws UIDException {
		DOMUtils.getChildValue(node, "branding-type");
		String themeUID = DOMUtils.getChildValue(node, "theme-uid");
		String siteUID = DOMUtils.getChildValue(node, "site-uid");
		String templateUID = DOMUtils.getChildValue(node, "template-uid");
		String sGuestUser = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser = Boolean.valueOf(sGuestUser).booleanValue();

		// The debug text names no page UID, because this branding type carries none.
		Theme theme = null;
                try {
                    theme = (Theme) UIDRegistry.getInstance().getObjectFromUID(themeUID);
                }
                catch (UIDException ex) {
                    LOG.debug("Setting theme to null on page pageUID: for site siteUID: " + siteUID);
                }
		Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(siteUID);
		Template template = (Template) UIDRegistry.getInstance().getObjectFromUID(templateUID);

		if (UndoOperationManager.isUndoNeeded()) {
			Theme undoTheme = BrandingManager.getInstance().getSitePageContentTheme(site, template, guestUser);

			if (undoTheme != null) {
				BrandingValue branding = new BrandingValue(
					"site-page-content-theme",
					undoTheme, site, template, null, null, guestUser);

				String masterSiteUID = ((MasterMenuImporter)getMasterImporter()).getSiteUID();

				UndoOperationManager.addUndo(new BrandingUndoOperation(branding, masterSiteUID));
			}
		}

		BrandingManager.getInstance().setSitePageContentTheme(theme, site, template, guestUser);
	}

	/**
	 * Same pattern as the menu item grid style: the theme may be null, the site and menu item must
	 * resolve, and undo is recorded only for an existing prior theme.
	 */
	private void setSiteMenuItemTheme(Node node) throws UIDException {
		DOMUtils.getChildValue(node, "branding-type");
		String themeUID = DOMUtils.getChildValue(node, "theme-uid");
		String siteUID = DOMUtils.getChildValue(node, "site-uid");
		String menuItemUID = DOMUtils.getChildValue(node, "menuitem-uid");
		String sGuestUser = DOMUtils.getChildValue(node, "guest-user");
		boolean guestUser = Boolean.valueOf(sGuestUser).booleanValue();

		Theme theme = null;
                try {
                    theme = (Theme) UIDRegistry.getInstance().getObjectFromUID(themeUID);
                }
                catch (UIDException ex) {
                    LOG.debug("Setting theme to null on menu menuItemUID: " + menuItemUID + " for site siteUID: " + siteUID);
                }
		Site site = (Site) UIDRegistry.getInstance().getObjectFromUID(siteUID);
		MenuItem menuItem = (MenuItem) UIDRegistry.getInstance().getObjectFromUID(menuItemUID);

		if (UndoOperationManager.isUndoNeeded()) {
			Theme undoTheme = BrandingManager.getInstance().getSiteMenuItemTheme(site, menuItem, guestUser);

			if (undoTheme != null) {
				BrandingValue branding = new BrandingValue(
					"site-menuitem-theme",
					undoTheme, site, null, menuItem, null, guestUser);

				String masterSiteUID = ((MasterMenuImporter)getMasterImporter()).getSiteUID();

				UndoOperationManager.addUndo(new BrandingUndoOperation(branding, masterSiteUID));
			}
		}

		BrandingManager.getInstance().setSiteMenuItemTheme(theme, site, menuItem, guestUser);
	}

	/**
	 * An inner, non-static class, so undo() calls importBranding on the importer that created it.
	 * The branding is turned into XML when the operation is built, which fixes the prior value
	 * even if the live branding changes later.
	 */
	class BrandingUndoOperation implements UndoOperation {
		private Node node;
		/**
		 * Replays the saved node through the normal import dispatch. An ImportException is wrapped
		 * in an UndoFailedException for the undo machinery. Success and failure entries go to the
		 * same logger as a normal import.
		 */
		public void undo() throws UndoFailedException {
			try {
				importBranding(node);
			} catch (ImportException ex) {
				throw new UndoFailedException(ex);
			}
		}

		/**
		 * Builds a standalone export on a new DOM document, so the saved node does not belong to
		 * the document being imported.
		 */
		public BrandingUndoOperation(BrandingValue branding, String siteUID){

			// The siteUID argument is the master importer's site UID, handed to the exporter for
			// this one export.
			XMLMasterExporter masterExporter = new XMLMasterExporter(
				DOMUtils.createDocument(), 1,
				1, "gold", -1, siteUID);
			XMLBrandingExporter brandingExporter =
				new XMLBrandingExporter(masterExporter);
			// The branding exporter must be registered on the master before exportObject is
			// called, so the master has an exporter to hand the BrandingValue to.
			masterExporter.add(brandingExporter);

			masterExporter.exportObject(branding);

			// getNode is read only after exportObject has run. It returns the exporter's wrapper
			// node.
			node = brandingExporter.getNode();
			NodeList brandings = node.getChildNodes();
			// Keeps the first child of the wrapper as the single exported branding element. This
			// is the node shape that importBranding reads its "branding-type" and UID children
			// from.
			node = brandings.item(0);
		}
	}
}
