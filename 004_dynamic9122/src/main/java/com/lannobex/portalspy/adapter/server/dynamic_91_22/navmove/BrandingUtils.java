/*
 * Reads and writes the grid style and the theme that apply to one page within one site. It stores
 * them through the non-public genericGet and genericSet methods of BrandingManager, reached by
 * reflection. Each method builds a BrandingCacheKey from a friendly ID, a value type and two scope
 * pairs (site UID and page UID), and copies those pairs into an AssociationQuery. It then invokes
 * the manager method with the key's friendly ID and value type. The getters turn the stored UID
 * back into an object: a grid style comes from the default grid template and a theme from
 * ThemeManager. On failure, the error is logged and dumpAssociationGroups writes the manager's
 * association map to the debug log.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.association.AssociationQuery;
import com.epicentric.page.Page;
import com.epicentric.site.Site;
import com.epicentric.template.BrandingManager;
import com.epicentric.template.Style;
import com.epicentric.template.Template;
import com.epicentric.template.TemplateUtils;
import com.epicentric.template.Theme;
import com.epicentric.template.ThemeManager;
import com.vignette.portal.log.LogWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

public class BrandingUtils {
    private static final LogWrapper LOG = new LogWrapper(BrandingUtils.class);

    /**
     * Writes the association only when grid is null or is the default grid template. A null grid
     * passes a null UID as the value, and any other grid leaves the stored association untouched.
     * A null site or page makes the call do nothing.
     */
    static void setSitePageGridStyle(Site site, Page page, Style grid) {
        LOG.debug("setSitePageGridStyle...");
        LOG.debug(site != null ? "site: " + site.getDNSName() : "site: null");
        LOG.debug(page != null ? "page: " + page.getTitle() : "page: null");
        LOG.debug(grid != null ? "grid: " + grid.getTitle() : "grid: null");

        try {
            if (site != null && page != null) {
                // The check compares grid.getTemplateFriendlyID() with the default grid friendly
                // ID, so only styles of that template pass.
                if (grid == null || grid.getTemplateFriendlyID().equals("epi:template:default_grid_friendly_id")) {
                    // Both scope pairs are given, so the association is keyed by this exact site
                    // and page rather than by the site alone.
                    BrandingCacheKey cacheKey = new BrandingCacheKey("SitePageGridStyles.standard", "com.epicentric.template.Style.Grid", "com.epicentric.site.Site", site.getUID(), "com.epicentric.page.Page", page.getUID());

                    AssociationQuery query = new AssociationQuery();
                    // The six-argument constructor sets both hasKey flags, so both setValue calls
                    // always run here; the checks keep the pattern usable with keys that have
                    // fewer pairs.
                    if (cacheKey.hasKey1) query.setValue(cacheKey.key1, cacheKey.value1);
                    if (cacheKey.hasKey2) query.setValue(cacheKey.key2, cacheKey.value2);

                    // genericSet is declared non-public on BrandingManager, so it is looked up
                    // with getDeclaredMethod and made accessible. If it is absent, the
                    // NoSuchMethodException falls to the general catch below.
                    Method genericSetMethod = BrandingManager.class.getDeclaredMethod("genericSet",
                            new Class[]{String.class, AssociationQuery.class, String.class, String.class});
                    genericSetMethod.setAccessible(true);
                    genericSetMethod.invoke(BrandingManager.getInstance(), cacheKey.friendlyID, query, cacheKey.keyType,
                            (grid == null ? null : grid.getUID()));
                }
            }
        } catch (NullPointerException npe) {
            LOG.error("BrandingManager.setSitePageGridStyle() npe", npe);
            dumpAssociationGroups();
        } catch (Exception e) {
            LOG.error("BrandingManager.setSitePageGridStyle() failed", e);
            dumpAssociationGroups();
        }
    }

    /**
     * Silently does nothing unless site, page and theme are all non-null. Otherwise it stores the
     * theme UID under the same site and page scope the grid setter uses.
     */
    static void setSitePageTheme(Site site, Page page, Theme theme) {
        if (site != null && page != null && theme != null) {
            LOG.debug("setSitePageTheme...");

            try {
                String friendlyID = "SitePageThemes.standard";
                BrandingCacheKey cacheKey = new BrandingCacheKey(friendlyID, "com.epicentric.template.Theme", "com.epicentric.site.Site", site.getUID(), "com.epicentric.page.Page", page.getUID());

                AssociationQuery query = new AssociationQuery();
                if (cacheKey.hasKey1) query.setValue(cacheKey.key1, cacheKey.value1);
                if (cacheKey.hasKey2) query.setValue(cacheKey.key2, cacheKey.value2);

                Method genericSetMethod = BrandingManager.class.getDeclaredMethod("genericSet",
                        new Class[]{String.class, AssociationQuery.class, String.class, String.class});
                genericSetMethod.setAccessible(true);
                genericSetMethod.invoke(BrandingManager.getInstance(), cacheKey.friendlyID, query, cacheKey.keyType,
                        (theme == null ? null : theme.getUID()));
            } catch (NullPointerException npe) {
                LOG.error("BrandingManager.setSitePageTheme() npe", npe);
                dumpAssociationGroups();
            } catch (Exception e) {
                LOG.error("BrandingManager.setSitePageTheme() failed", e);
                dumpAssociationGroups();
            }
        }
    }

    /**
     * Returns null for a null site or page. Otherwise it reads the stored UID and looks it up in
     * the default grid template.
     */
    static Style getSitePageGridStyle(Site site, Page page) {
        if (site != null && page != null) {
            LOG.debug("getSitePageGridStyle...");
            LOG.debug("site: " + site.getDNSName());
            LOG.debug("page: " + page.getTitle());

            String returnID = null;
            Template gridTemplate = null;
            try {
                // The template is fetched before the association lookup. If genericGet then fails,
                // returnID stays null and getStyleByID is still called with null.
                gridTemplate = TemplateUtils.getDefaultGridTemplate();

                BrandingCacheKey cacheKey = new BrandingCacheKey("SitePageGridStyles.standard", "com.epicentric.template.Style.Grid", "com.epicentric.site.Site", site.getUID(), "com.epicentric.page.Page", page.getUID());

                AssociationQuery query = new AssociationQuery();
                if (cacheKey.hasKey1) query.setValue(cacheKey.key1, cacheKey.value1);
                if (cacheKey.hasKey2) query.setValue(cacheKey.key2, cacheKey.value2);

                Method genericGetMethod = BrandingManager.class.getDeclaredMethod("genericGet",
                        new Class[]{String.class, AssociationQuery.class, String.class});
                genericGetMethod.setAccessible(true);
                returnID = (String) genericGetMethod.invoke(BrandingManager.getInstance(), cacheKey.friendlyID, query, cacheKey.keyType);
            } catch (NullPointerException npe) {
                LOG.error("BrandingManager.getSitePageGridStyle() NPE", npe);
                dumpAssociationGroups();
            } catch (Exception e) {
                LOG.error("BrandingManager.getSitePageGridStyle() failed", e);
                dumpAssociationGroups();
            }

            // A null template, such as when getDefaultGridTemplate threw, yields null instead of
            // calling getStyleByID.
            return gridTemplate == null ? null : gridTemplate.getStyleByID(returnID);
        } else {
            return null;
        }
    }

    /**
     * Reads the theme UID stored for this site and page and resolves it through ThemeManager. Any
     * exception leaves returnID null, so the result is null; the exception itself is not logged,
     * only the association map.
     */
    static Theme getSitePageTheme(Site site, Page page) {
        if (site != null && page != null) {
            LOG.debug("getSitePageTheme...");
            LOG.debug("site: " + site.getDNSName());
            LOG.debug("page: " + page.getTitle());

            String returnID = null;
            try {
                BrandingCacheKey cacheKey = new BrandingCacheKey("SitePageThemes.standard", "com.epicentric.template.Theme", "com.epicentric.site.Site", site.getUID(), "com.epicentric.page.Page", page.getUID());

                AssociationQuery query = new AssociationQuery();
                if (cacheKey.hasKey1) query.setValue(cacheKey.key1, cacheKey.value1);
                if (cacheKey.hasKey2) query.setValue(cacheKey.key2, cacheKey.value2);

                Method genericGetMethod = BrandingManager.class.getDeclaredMethod("genericGet",
                        new Class[]{String.class, AssociationQuery.class, String.class});
                genericGetMethod.setAccessible(true);
                returnID = (String) genericGetMethod.invoke(BrandingManager.getInstance(), cacheKey.friendlyID, query, cacheKey.keyType);
            } catch (Exception e) {
                dumpAssociationGroups();
            }

            // Skips the ThemeManager lookup when nothing was found, so a missing association
            // returns null.
            return (returnID != null) ? ThemeManager.getInstance().getThemeByUID(returnID) : null;
        } else {
            return null;
        }
    }

    /**
     * Reads BrandingManager's private allAssociationGroups map by reflection and logs each entry
     * at debug level. Any failure, such as a missing field or a null map, is logged as an error
     * and never thrown to the caller.
     */
    static void dumpAssociationGroups() {
        try {
            Field assGroupField = BrandingManager.class.getDeclaredField("allAssociationGroups");
            assGroupField.setAccessible(true);
            Map assGroups = (Map) assGroupField.get(BrandingManager.getInstance());

            LOG.debug("all association group map..");
            Iterator i = assGroups.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                LOG.debug("\t" + entry.getKey() + ": " + entry.getValue());
            }
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Holds a friendly ID, a value type and up to two name/value scope pairs. hasKey1 and hasKey2
     * record which pairs the constructor set, and every method reads a pair only when its flag is
     * true.
     */
    private static class BrandingCacheKey {
        String friendlyID = null;
        String keyType = null;
        String key1 = null;
        String value1 = null;
        String key2 = null;
        String value2 = null;

        boolean hasKey1 = false;
        boolean hasKey2 = false;

        public int hashCode() {
            // A weighted sum of the field hashes in which unset pairs add nothing. friendlyID and
            // keyType must be non-null, or this throws NullPointerException.
            int retVal = friendlyID.hashCode() + 3 * keyType.hashCode();
            if (hasKey1) retVal += 5 * key1.hashCode() + 7 * value1.hashCode();
            if (hasKey2) retVal += 11 * key2.hashCode() + 13 * value2.hashCode();
            return retVal;
        }

        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof BrandingCacheKey)) return false;

            BrandingCacheKey other = (BrandingCacheKey) obj;
            // Pairs are compared only when this key's own flag is set; the other key's flags are
            // not consulted. Unset pairs are therefore ignored on this side.
            return (friendlyID.equals(other.friendlyID) && keyType.equals(other.keyType)) && ((!hasKey1 || (key1.equals(other.key1) && value1.equals(other.value1))) && (!hasKey2 || (key2.equals(other.key2) && value2.equals(other.value2))));
        }

        public String toString() {
            // Produces colon-joined parts in field order. For example, a two-pair theme key prints
            // as
            // SitePageThemes.standard:com.epicentric.template.Theme:com.epicentric.site.Site:<site
            // UID>:com.epicentric.page.Page:<page UID>.
            StringBuffer buf = new StringBuffer(256);
            buf.append(friendlyID).append(":").append(keyType);
            if (hasKey1) buf.append(":").append(key1).append(":").append(value1);
            if (hasKey2) buf.append(":").append(key2).append(":").append(value2);
            return buf.toString();
        }

        BrandingCacheKey(String friendlyID, String keyType) {
            this.friendlyID = friendlyID;
            this.keyType = keyType;
        }

        BrandingCacheKey(String friendlyID, String keyType, String key1, String value1) {
            this.friendlyID = friendlyID;
            this.keyType = keyType;
            this.key1 = key1;
            this.value1 = value1;
            this.hasKey1 = true;
        }

        BrandingCacheKey(String friendlyID, String keyType, String key1, String value1, String key2, String value2) {
            this.friendlyID = friendlyID;
            this.keyType = keyType;
            this.key1 = key1;
            this.value1 = value1;
            this.key2 = key2;
            this.value2 = value2;
            this.hasKey1 = true;
            this.hasKey2 = true;
        }
    }
}
