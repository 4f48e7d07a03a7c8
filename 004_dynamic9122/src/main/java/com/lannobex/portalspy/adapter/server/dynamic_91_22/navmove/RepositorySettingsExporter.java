/*
 * Exports the repository element references that record where a portal object was created and how
 * it is shared. visitRepositoryElement narrows the object to one of seven element types. For the
 * exporter's site and then for the system admin site, it passes that repository's self-reference,
 * found by findElementReference, and the object's outbound and inbound shares to the master
 * exporter. Objects of any other type are ignored.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.deployment.XMLMasterExporter;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.navigation.SharedMenu;
import com.epicentric.page.Page;
import com.epicentric.repository.CannotLoadRepositoryElementReferenceException;
import com.epicentric.repository.Repository;
import com.epicentric.repository.RepositoryElement;
import com.epicentric.repository.RepositoryElementReference;
import com.epicentric.site.Site;
import com.epicentric.site.SiteException;
import com.epicentric.site.SiteManager;
import com.epicentric.template.Style;
import com.epicentric.template.Template;
import com.epicentric.template.Theme;
import com.epicentric.uid.UIDException;
import com.epicentric.user.UserGroup;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.portlet.management.external.Portlet;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

// Exports the repository references of a repository element

public class RepositorySettingsExporter
{
	private static final LogWrapper LOG = new LogWrapper(RepositorySettingsExporter.class);

	/**
	 * UID and reference-loading errors from the exporter's site pass propagate to the caller,
	 * while any exception in the admin-site pass is caught and logged at level 1.
	 */
	public void visitRepositoryElement(XMLMasterExporter masterExporter, Object repositoryObj) throws UIDException, CannotLoadRepositoryElementReferenceException
	{
		RepositoryElement obj = null;
		String title = null;
		String type = null;
		// Each branch records the title and UID type used in log entries; a UserGroup's title is
		// read from its title property, and an object matching none of the types leaves obj null,
		// so nothing is exported.
		if (repositoryObj instanceof Page) {
			title = ((Page) repositoryObj).getTitle();
			obj = (Page) repositoryObj;
			type = obj.getUIDType();
		} else if (repositoryObj instanceof Portlet) {
			title = ((Portlet) repositoryObj).getTitle();
			obj = (Portlet) repositoryObj;
			type = obj.getUIDType();
		} else if (repositoryObj instanceof Theme) {
			title = ((Theme) repositoryObj).getTitle();
			obj = (Theme) repositoryObj;
			type = obj.getUIDType();
		} else if (repositoryObj instanceof Style) {
			title = ((Style) repositoryObj).getTitle();
			obj = (Style) repositoryObj;
			type = obj.getUIDType();
		} else if (repositoryObj instanceof Template) {
			title = ((Template) repositoryObj).getTitle();
			obj = (Template) repositoryObj;
			type = obj.getUIDType();
		} else if (repositoryObj instanceof UserGroup) {
			title = (String) ((UserGroup) repositoryObj).getProperty("title");
			obj = (UserGroup) repositoryObj;
			type = obj.getUIDType();
		} else if (repositoryObj instanceof SharedMenu) {
			title = ((SharedMenu) repositoryObj).getTitle();
			obj = (SharedMenu) repositoryObj;
			type = obj.getUIDType();
		}

		if (obj != null) {
			RepositoryElementReference ref = null;
			String siteId = masterExporter.getSiteUID();
			// A missing site or main repository skips this pass but not the admin-site pass below.
			Site site = SiteManager.getInstance().getSite(siteId);
			if (site != null) {
				Repository repos = site.getMainRepository();
				if (repos != null) {
					// Site export
					ref = findElementReference(repos, obj);
					// Only a self-reference is exported here; null means the object has no
					// creation record in this repository.
					if (ref != null)
						masterExporter.exportObject(ref);

					// Site out
					Collection siteOutBoundShares = repos.getOutboundSharedElements(obj.getUID());
					// Every outbound reference for the object's UID is exported unchanged, and the
					// inbound loop below does the same.
					for (Iterator i = siteOutBoundShares.iterator(); i.hasNext();) {
						RepositoryElementReference refSite = (RepositoryElementReference) i.next();
						masterExporter.exportObject(refSite);
					}
					// Site in
					Collection siteInBoundShares = repos.getInboundSharedElements(obj.getUID());
					for (Iterator i = siteInBoundShares.iterator(); i.hasNext();) {
						RepositoryElementReference refSite = (RepositoryElementReference) i.next();
						masterExporter.exportObject(refSite);
					}
				}
			}
			// System admin site shares
			try {
				// If the admin site lookup fails, the error is logged at level 2 and site keeps
				// the exporter's site, so the block below still runs and looks up the admin site
				// again, where a second failure is logged at level 1.
				site = SiteManager.getInstance().getSystemAdminSite();

			} catch (SiteException e) {
				masterExporter.getDeploymentLogger().log(2, type, title,
					new FormattableString(title, Locale.US), new FormattableString("Unable to find repository.", Locale.US));
			}

			if (site != null) {
				try {
					site = SiteManager.getInstance().getSystemAdminSite();

					Repository repos = site.getMainRepository();
					if (repos != null) {
						// Server export
						ref = findElementReference(repos, obj);
						if (ref != null)
							masterExporter.exportObject(ref);

						// Server out
						Collection collection = repos.getOutboundSharedElements(obj.getUID());
						for (Iterator i = collection.iterator(); i.hasNext();) {
							RepositoryElementReference rer = (RepositoryElementReference) i.next();
							masterExporter.exportObject(rer);
						}

						// Server in
						Collection serverInBoundShares = repos.getInboundSharedElements(obj.getUID());
						for (Iterator i = serverInBoundShares.iterator(); i.hasNext();) {
							RepositoryElementReference refSite = (RepositoryElementReference) i.next();
							masterExporter.exportObject(refSite);
						}
					}
				} catch (Exception e) {
					masterExporter.getDeploymentLogger().log(1, type, obj.getUID(),
						new FormattableString(title, Locale.US),
						new FormattableString("Cannot retrieve repository information for reposObj", Locale.US));

				}
			}
		}
	}

	/**
	 * Scans the item's inbound shares for one whose source and target UIDs match; because the loop
	 * never breaks, the last such reference wins, and null is returned when none matches.
	 */
	private static RepositoryElementReference findElementReference(Repository repos, RepositoryElement item) throws CannotLoadRepositoryElementReferenceException
	{
		// Other side of the element is itself, to point out the creation
		// repository.
		RepositoryElementReference target = null;
		for (Iterator iterator = repos.getInboundSharedElements(item.getUID()).iterator(); iterator.hasNext();) {
			RepositoryElementReference rer = (RepositoryElementReference) iterator.next();
			if (rer.getSourceUID().equals(rer.getTargetUID()))
				target = rer;
		}
		return target;
	}
}
