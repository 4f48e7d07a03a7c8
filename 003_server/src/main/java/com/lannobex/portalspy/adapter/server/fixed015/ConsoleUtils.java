/*
 * Helpers for the admin console. One returns the session's sync token, creating a new unique ID on
 * first use. The other builds the console URL for the object that the uid parameter names.
 * getFrameURL looks the uid up in the UID registry and picks a display URL by the object's UID
 * type; when that lookup throws UIDException, it tries the uid as a component archive instead.
 * Each branch only replaces a default component-frame URL, so unmatched types and failed lookups
 * return that default.
 */
package com.lannobex.portalspy.adapter.server.fixed015;

import com.epicentric.deployment.AbstractComponentArchive;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.DeploymentException;
import com.epicentric.navigation.MenuItem;
import com.epicentric.navigation.MenuUtils;
import com.epicentric.services.internal.ServiceConfigurationImpl;
import com.epicentric.services.internal.ServiceFrameworkManager;
import com.epicentric.services.internal.ServiceImplementationDefinition;
import com.epicentric.services.internal.ServiceTypeDefinition;
import com.epicentric.site.Site;
import com.epicentric.template.Style;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UIDRegistry;
import com.epicentric.uid.UniquelyIdentifiable;
import com.lannobex.portalspy.adapter.shared.copied.UniqueIDFactory;
import com.lannobex.portalspy.adapter.shared.static015.ReflectionUtils;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.website.admin.internal.control.ControlUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ConsoleUtils {
	private static final LogWrapper LOG = new LogWrapper(ConsoleUtils.class);

	/**
	 * Uses the same session attribute that Dispatcher fills from the request, so a token received
	 * earlier is reused and a new one is made only when none exists.
	 */
	public static String getSyncToken(HttpServletRequest request) {
		HttpSession session = request.getSession();
		String token = (String) session.getAttribute(".vgn-admin-sync-token");
		if (token == null) {
			token = UniqueIDFactory.makeUID();
			session.setAttribute(".vgn-admin-sync-token", token);
		}

		return token;
	}

	public static String getFrameURL(HttpServletRequest request) {
		ControlUtils.clearAdminContext(request);

		String uid = request.getParameter("uid");
		String contextPath = request.getContextPath();
		// Default result, kept when the uid type is not matched or when a lookup inside a branch
		// fails or finds nothing.
		String frameURL = contextPath
				+ "/console/c_id.vgn_system_component/d_id.d_component_frame/";
		try {
			UniquelyIdentifiable o = UIDRegistry.getInstance()
					.getObjectFromUID(uid);
			String uidType = o.getUIDType();
			if (uidType.equals("Sites")) {
				// mode selects the site link. 1 opens the site by its DNS name, 2 switches to its
				// site console, and any other value opens site basics, including a missing or
				// unparsable one. For example, mode=abc is logged and stays 0, which gives
				// contextPath + /console/c_id.c_sites/d_id.d_site_basics/?site_uid= + uid.
				int mode = 0;
				if (request.getParameter("mode") != null) {
					try {
						mode = Integer.parseInt(request.getParameter("mode"));
					} catch (NumberFormatException nfe) {
						LOG.error(nfe);
					}
				}
				switch (mode) {
				case 1:
					frameURL = contextPath + "/site/"
							+ ((Site) o).getDNSName() + "/";
					break;
				case 2:
					frameURL = contextPath
							+ "/console/c_id.vgn_system_component/a_id.a_change_console/?cca_changeToSiteConsole=1&cca_siteUID="
							+ uid;
					break;
				default:
					frameURL = contextPath
							+ "/console/c_id.c_sites/d_id.d_site_basics/?site_uid="
							+ uid;
				}
			} else if (uidType.equals("Menus")) {
				// Shared menus open as navigation blocks. Other menu items are resolved to their
				// site through the version-specific MenuItemDeploymentManager class, whose name is
				// built from the adapter suffix and which is called by reflection with the menu
				// item as its one argument.
				if (MenuUtils.isSharedMenu((MenuItem) o)) {
					frameURL = contextPath
							+ "/console/c_id.c_navigation_blocks/d_id.d_nav_block_basics/?nav_block_id="
							+ uid;
				} else {
					//
					// Menu Item deployments use deployment strategy pattern
					//
					String mdmName = "com.lannobex.portalspy.adapter.server.dynamic"
							+ VersionInfo.getAdapterSuffix()
							+ ".navmove"
							+ ".MenuItemDeploymentManager";
					try {
						Site s = (Site) ReflectionUtils.invoke(mdmName, null,
								"getSiteForMenuItem",
								new Class[] { MenuItem.class },
								new Object[] { o });
						// When no site is found, the default URL stays. When one is found, the URL
						// switches to that site's console and the request attribute mode is set to
						// 2, the same value the Sites branch uses for a console switch.
						if (s != null) {
							frameURL = contextPath
									+ "/console/c_id.vgn_system_component/a_id.a_change_console/?cca_changeToSiteConsole=1&cca_siteUID="
									+ s.getUID();
							request.setAttribute("mode", "2");
						}
					} catch (Exception e) {
						LOG.error(e);
					}
				}
			} else if (uidType.equals("Portlet")) {
				// For example, with context path /portal, a Portlet uid u1 gives
				// /portal/console/c_id.c_portlet_management_portlets/d_id.d_portlet_basics/?portlet_uid=u1.
				frameURL = contextPath
						+ "/console/c_id.c_portlet_management_portlets/d_id.d_portlet_basics/?portlet_uid="
						+ uid;
			} else if (uidType.equals("Pages")) {
				frameURL = contextPath
						+ "/console/c_id.c_pages/d_id.d_page_portlet_placement/?page_uid="
						+ uid;
			} else if (uidType.equals("PortletType")) {
				frameURL = contextPath
						+ "/console/c_id.c_portlet_management_portlettypes/d_id.d_type_basics/?portlet_type_uid="
						+ uid;
			} else if (uidType.equals("Grids")) {
				frameURL = contextPath
						+ "/console/c_id.c_grids/d_id.d_grid_basics/?grid_uid="
						+ uid;
			} else if (uidType.equals("Themes")) {
				frameURL = contextPath
						+ "/console/c_id.c_themes/d_id.d_theme_basics/?theme_uid="
						+ uid;
			} else if (uidType.equals("JSP Includes")) {
				frameURL = contextPath
						+ "/console/c_id.c_jsp_include_pages/d_id.d_jsp_include_page_basics/?jsp_include_page_uid="
						+ uid;
			} else if (uidType.equals("Secondary Page Types")) {
				frameURL = contextPath
						+ "/console/c_id.c_secondary_page_types/d_id.d_secondary_page_type_basics/?secondary_page_type_uid="
						+ uid;
			} else if (uidType.equals("Secondary Pages")) {
				// Secondary pages and styles also need the owning template UID, which is read from
				// the Style object.
				Style style = (Style) o;
				frameURL = contextPath
						+ "/console/c_id.c_secondary_pages/d_id.d_secondary_page_basics/?template_uid="
						+ style.getTemplateUID() + "&secondary_page_uid="
						+ uid;
			} else if (uidType.equals("Style Types")) {
				frameURL = contextPath
						+ "/console/c_id.c_style_types/d_id.d_style_type_basics/?style_type_uid="
						+ uid;
			} else if (uidType.equals("Styles")) {
				Style style = (Style) o;
				frameURL = contextPath
						+ "/console/c_id.c_styles/d_id.d_style_basics/?template_uid="
						+ style.getTemplateUID() + "&style_uid=" + uid;
			} else if (uidType.equals("Segment")) {
				frameURL = contextPath
						+ "/console/c_id.c_user_segments/d_id.d_usersegment_criteria/?segment_uid="
						+ uid;
			} else if (uidType.equals("Settings")) {
				// A uid with no service configuration, or a lookup that throws, leaves the default
				// URL.
				try {
					ServiceConfigurationImpl inst = ServiceFrameworkManager
							.getInstance().getServiceConfiguration(uid);
					if (inst != null) {
						frameURL = contextPath
								+ "/console/c_id.c_service_manager/d_id.d_inst_detail/?service_inst_service_key="
								+ uid
								+ "&service_type_component_id="
								+ inst.getTypeID();
					}
				} catch (Exception e) {
					LOG.error(e);
				}
			}

		} catch (UIDException e) {
			// Maybe it's an archive

			try {
				// Only service type and service implementation archives map to a URL. A null
				// archive or any other type keeps the default, and another type also logs the
				// original UIDException.
				AbstractComponentArchive archive = ComponentDeploymentManager
						.getInstance().getComponentArchive(uid);
				if (archive != null) {
					String type = archive.getType();
					if (type.equals("Service Types")) {
						ServiceTypeDefinition typeDef = ServiceFrameworkManager
								.getServiceTypeDefinition(archive);
						frameURL = contextPath
								+ "/console/c_id.c_service_manager/d_id.d_impl_inst_list/?service_type_component_id="
								+ typeDef.getID() + "&current_archive_id="
								+ uid;
					} else if (type.equals("Service Implementations")) {
						ServiceImplementationDefinition implDef = ServiceFrameworkManager
								.getServiceImplementationDefinition(archive);
						// The implementation URL carries both its own component ID and the ID of
						// the service type version it implements.
						frameURL = contextPath
								+ "/console/c_id.c_service_manager/d_id.d_impl_basics/?service_impl_component_id="
								+ implDef.getID()
								+ "&service_type_component_id="
								+ implDef.getTypeVersionID().getID();
					} else {
						LOG.error(e);
					}
				}
			} catch (DeploymentException de) {
				LOG.error(de);
			}
		}

		return frameURL;
	}
}
