// Stand-in for Vignette Portal's component management service providers of pages, portlet instances, styles, sites,
// themes, templates, navigation items and PortalBean portlet types (not the product): exports such an object as an
// archive whose configuration is the object's fields (written as <field> elements of the component.xml detail), and
// deploying an imported archive makes the object again in the UID registry.
package com.epicentric.deployment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.epicentric.dom.DOMUtils;
import com.epicentric.navigation.Menu;
import com.epicentric.navigation.MenuException;
import com.epicentric.navigation.MenuItem;
import com.epicentric.navigation.SharedMenu;
import com.epicentric.page.Page;
import com.epicentric.portalbeans.PortalBeanDescriptor;
import com.epicentric.site.Site;
import com.epicentric.template.Style;
import com.epicentric.template.Template;
import com.epicentric.template.Theme;
import com.epicentric.template.sqltemplatemanager.SQLStyle;
import com.epicentric.template.sqltemplatemanager.SQLTemplate;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.portlet.management.external.PortletServiceProvider;
import com.vignette.portal.portlet.management.internal.implementation.provider.portalbean.PortalBeanPortletTypeSpiImpl;
import com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortlet;
import com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortletType;

public class UIDObjectServiceProvider extends GenericComponentManagementServiceProvider {
	private static final String[] TYPES = { "Pages", "Portlet", "Styles", "Sites", "Themes", "Templates", "Menus",
			"PortletType" };

	public String[] getSupportedComponentTypes() {
		return TYPES;
	}

	public DeploymentContext getDeploymentContext(AbstractComponentArchive archive) {
		return null;
	}

	/** An archive of the object, its fields as configuration. */
	public AbstractComponentArchive getComponentArchive(UniquelyIdentifiable component, int majorVersion, int minorVersion,
			String build) throws DeploymentException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (component instanceof Page) {
			Page page = (Page) component;
			fields.put("title", page.getTitle());
			fields.put("description", page.getDescription());
			fields.put("portlets", String.join(",", page.getPortletUIDs()));
		} else if (component instanceof StandardPortlet) {
			StandardPortlet portlet = (StandardPortlet) component;
			fields.put("friendlyID", portlet.getFriendlyID());
			fields.put("title", portlet.getTitle());
			fields.put("description", portlet.getDescription());
			try {
				fields.put("portletType", portlet.getPortletType().getUID());
			} catch (Exception e) {
				throw new DeploymentException(e.getMessage());
			}
			fields.put("spi", portlet.getPortletSpi().getID());
		} else if (component instanceof Style) {
			Style style = (Style) component;
			fields.put("template", style.getTemplateUID());
			fields.put("title", style.getTitle());
			fields.put("description", style.getDescription());
			fields.put("relativePath", style.getRelativePath());
			fields.put("primaryFilename", style.getPrimaryFilename());
		} else if (component instanceof Site) {
			Site site = (Site) component;
			fields.put("dnsName", site.getDNSName());
			fields.put("title", site.getTitle());
			fields.put("description", site.getDescription());
			fields.put("menu", site.getMenu() != null ? site.getMenu().getUID() : "");
		} else if (component instanceof Theme) {
			Theme theme = (Theme) component;
			fields.put("title", theme.getTitle());
			fields.put("description", theme.getDescription());
			List<String> styles = new ArrayList<String>();
			for (Template template : UIDRegistry.getInstance().getObjectsOfType("Templates", Template.class)) {
				if (theme.getStyle(template) != null) {
					styles.add(theme.getStyle(template).getUID());
				}
			}
			fields.put("styles", String.join(",", styles));
		} else if (component instanceof SQLTemplate) {
			SQLTemplate template = (SQLTemplate) component;
			fields.put("templateType", template.getTemplateType());
			fields.put("title", template.getTitle());
			fields.put("description", template.getDescription());
			fields.put("templateHeader", template.getTemplateHeader());
		} else if (component instanceof MenuItem) {
			MenuItem item = (MenuItem) component;
			fields.put("title", item.getTitle());
			fields.put("type", item.getType());
			fields.put("linkType", item.getLinkType());
			fields.put("linkReference", item.getLinkReference());
			fields.put("parent", item.getParentID());
			if (item instanceof Menu) {
				List<String> items = new ArrayList<String>();
				for (Object child : Collections.list(((Menu) item).getMenuItems())) {
					items.add(((MenuItem) child).getUID());
				}
				fields.put("items", String.join(",", items));
			}
		} else if (component instanceof StandardPortletType) {
			StandardPortletType type = (StandardPortletType) component;
			fields.put("title", type.getTitle());
			fields.put("description", type.getDescription());
			fields.put("provider", type.getPortletServiceProvider().getName());
			fields.put("descriptor", type.getPortletTypeSpi().getID());
		} else {
			throw new ComponentTypeNotSupportedException("Export of " + component.getUIDType() + " is not supported");
		}
		GenericComponentArchive archive = new GenericComponentArchive(component.getUIDType(), component.getUID(),
				majorVersion, minorVersion, build);
		archive.getDescriptor().getDescriptorID().setTitle(fields.get("title"));
		archive.getDescriptor().setSpecialistConfiguration((Serializable) fields);
		return archive;
	}

	public void addConfigurationToNode(AbstractComponentArchive archive, Node node) throws UnrecognizedNodeException {
		Map<?, ?> fields = (Map<?, ?>) archive.getDescriptor().getSpecialistConfiguration();
		for (Map.Entry<?, ?> field : fields.entrySet()) {
			Element e = DOMUtils.createElement(DOMUtils.getOwnerDocument(node), "field",
					field.getValue() != null ? field.getValue().toString() : "");
			e.setAttribute("name", field.getKey().toString());
			node.appendChild(e);
		}
	}

	public Serializable constructConfigurationFromNode(Node node) throws UnrecognizedNodeException {
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		NodeList list = DOMUtils.getNodesByName(node, "field");
		for (int i = 0; i < list.getLength(); i++) {
			fields.put(DOMUtils.getAttribute(list.item(i), "name"), DOMUtils.getContents(list.item(i)));
		}
		return fields;
	}

	/** Makes (or replaces) the object of the archive in the UID registry. */
	public void clusterDeploymentRequest(AbstractComponentArchive archive, int phase) throws DeploymentException {
		Map<?, ?> fields = (Map<?, ?>) archive.getDescriptor().getSpecialistConfiguration();
		if (fields == null) {
			throw new DeploymentException("No configuration in the archive " + archive.getArchiveID());
		}
		String uid = archive.getDescriptor().getDescriptorID().getComponentID();
		UIDRegistry registry = UIDRegistry.getInstance();
		try {
			if ("Pages".equals(archive.getType())) {
				Page page = new Page(uid, (String) fields.get("title"), (String) fields.get("description"));
				for (String portletUID : ((String) fields.get("portlets")).split(",")) {
					if (!portletUID.isEmpty()) {
						page.addPortletUID(portletUID);
					}
				}
				registry.registerUID(page);
			} else if ("Portlet".equals(archive.getType())) {
				StandardPortletType type = (StandardPortletType) registry.getObjectFromUID((String) fields.get("portletType"));
				registry.registerUID(new StandardPortlet(uid, (String) fields.get("friendlyID"), (String) fields.get("title"),
						(String) fields.get("description"), type, (String) fields.get("spi")));
			} else if ("Sites".equals(archive.getType())) {
				Site site = new Site(uid, (String) fields.get("dnsName"), (String) fields.get("title"),
						(String) fields.get("description"));
				if (!((String) fields.get("menu")).isEmpty()) {
					site.setMenu((Menu) registry.getObjectFromUID((String) fields.get("menu")));
				}
				registry.registerUID(site);
			} else if ("Themes".equals(archive.getType())) {
				Theme theme = new Theme(uid, (String) fields.get("title"), (String) fields.get("description"));
				for (String styleUID : ((String) fields.get("styles")).split(",")) {
					if (!styleUID.isEmpty()) {
						Style style = (Style) registry.getObjectFromUID(styleUID);
						theme.setStyle((Template) registry.getObjectFromUID(style.getTemplateUID()), style);
					}
				}
				registry.registerUID(theme);
			} else if ("Templates".equals(archive.getType())) {
				SQLTemplate template = new SQLTemplate(uid, (String) fields.get("templateType"), (String) fields.get("title"),
						(String) fields.get("description"), (String) fields.get("templateHeader"));
				// the styles of the portal that belong to it
				for (Style style : registry.getObjectsOfType("Styles", Style.class)) {
					if (uid.equals(style.getTemplateUID())) {
						template.addStyle(style);
					}
				}
				registry.registerUID(template);
			} else if ("Menus".equals(archive.getType())) {
				String type = (String) fields.get("type");
				String parentUID = ((String) fields.get("parent")).isEmpty() ? null : (String) fields.get("parent");
				String title = (String) fields.get("title");
				MenuItem item = "menuitem_type_shared_menu".equals(type) ? SharedMenu.create(uid, title)
						: "menuitem_type_menu".equals(type) ? Menu.create(uid, title, parentUID)
						: MenuItem.create(uid, title, (String) fields.get("linkType"), (String) fields.get("linkReference"),
								parentUID);
				if (item instanceof Menu) {
					for (String itemUID : ((String) fields.get("items")).split(",")) {
						if (!itemUID.isEmpty()) {
							((Menu) item).addMenuItem((MenuItem) registry.getObjectFromUID(itemUID));
						}
					}
				}
				// in the place of the item it replaces: in its parent menu, as the navigation of sites
				if (parentUID != null) {
					Menu parent = (Menu) registry.getObjectFromUID(parentUID);
					int position = parent.getPosition(uid);
					parent.removeMenuItem(uid);
					parent.addMenuItem(item);
					if (position >= 0) {
						parent.setPosition(uid, position);
					}
				}
				for (Site site : registry.getObjectsOfType("Sites", Site.class)) {
					if (site.getMenu() != null && uid.equals(site.getMenu().getUID())) {
						site.setMenu((Menu) item);
					}
				}
				registry.registerUID(item);
			} else if ("PortletType".equals(archive.getType())) {
				PortalBeanDescriptor bean = (PortalBeanDescriptor) registry.getObjectFromUID((String) fields.get("descriptor"));
				registry.registerUID(new StandardPortletType(uid, (String) fields.get("title"),
						(String) fields.get("description"), new PortletServiceProvider((String) fields.get("provider")),
						new PortalBeanPortletTypeSpiImpl(bean)));
			} else {
				Template template = (Template) registry.getObjectFromUID((String) fields.get("template"));
				SQLStyle style = new SQLStyle(uid, archive.getType(), template.getUID(), (String) fields.get("title"),
						(String) fields.get("description"), (String) fields.get("relativePath"),
						(String) fields.get("primaryFilename"));
				if (template.getStyleByID(uid) == null) {
					template.addStyle(style);
				}
				registry.registerUID(style);
			}
		} catch (UIDException | MenuException e) {
			throw new DeploymentException(archive.getType() + " " + uid + ": " + e.getMessage());
		}
		archive.deploy();
	}
}
