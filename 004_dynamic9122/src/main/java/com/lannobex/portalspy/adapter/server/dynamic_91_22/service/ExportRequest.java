package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import com.epicentric.common.Installation;
import com.epicentric.deployment.AbstractComponentArchive;
import com.epicentric.deployment.ComponentArchiveCarrier;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.DescriptorID;
import com.epicentric.deployment.GenericComponentArchive;
import com.epicentric.services.internal.SelfExportingServiceConfiguration;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;
import com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove.MenuItemDeploymentManager;
import com.lannobex.portalspy.adapter.shared.static015.UniquelyIdentifiable;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.portlet.management.internal.implementation.standard.StandardPortletType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains logic that packages the desired objects (by UID) and all of their
 * related metadata into an export archive (PSA file), which is returned to the
 * client as a stream.
 * 
 * 
 */
public class ExportRequest extends LongRunningRequest {

	/** logger */
	private static final LogWrapper LOG = new LogWrapper(ExportRequest.class);
	/** vignette objects represented by UID which are to be exported */
	private UniquelyIdentifiable[] uids;

	/**
	 * input stream representing an "Export Package" (PSA); constructed from
	 * local temp <i>*.PSA</i> file on Success.
	 */
	private InputStream retval = null;

	/**
	 * The portal version as a
	 * <code>double</code> primitive. Examples: 7.2, 7.22. This value can be
	 * used to control portal code to use portal version specific calls and
	 * logic.
	 */
	private double numericVersion;

	/**
	 * Custom constructor.
	 * 
	 * @param uids
	 *            collection of uids used to identify the objects to be exported
	 */
	public ExportRequest(UniquelyIdentifiable[] uids) {
		// save uids
		this.uids = uids;
		// The version is read once per request object, e.g. 7.22, and drives the Nav branch below.
		this.numericVersion = VersionInfo
				.numericPortalVersion(Installation.getVersionOnly());
	}

	/**
	 * Export request handling.
	 * 
	 * <ul>
	 * <li>Cycle through client supplied Unique Identifiers individually.</li>
	 * <li>Built up <code>List exportables</code> from individual components.</li>
	 * </ul>
	 * 
	 * <p/>
	 * The <code>exportables</code> list is exported to a temp file, then
	 * converted into an input stream and assigned to <code>retval</code>.
	 */
	@Override
	public void run() {
		// retval stays null on every early return, so getResult() gives null both for failure and
		// for an empty export.
		File tempFile = null;
		ComponentDeploymentManager cdm = null;

		try {
			tempFile = File.createTempFile("siterise", null);
			cdm = ComponentDeploymentManager.getInstance();
		} catch (Exception e) {
			// failed to create temp file and/or instantiate
			// component deployment manager.
			LOG.error(e);
			return;
		}

		// We build a list of all the things we want to export here
		// and then use deploymentManager.exportComponents() later
		// rather than using the component archive's export method
		// directly.
		List exportables = new ArrayList();

		// One failure in the portlet, Nav or registry branch aborts the whole export. An unknown
		// Service id is silently skipped instead.
		for (int i = 0; i < this.uids.length; i++) {
			String id = this.uids[i].getUID(), type = this.uids[i].getType();
			LOG.debug("packaging " + type + " | " + id + " for export");

			if (type.equals("PortalBean Portlet")) {
				try {
					StandardPortletType portletType = (StandardPortletType) UIDRegistry
							.getInstance().getObjectFromUID(id);

					// A null archive means the portlet contributes nothing and the loop continues.
					AbstractComponentArchive archive = Adapter
							.getPortalBeanArchive(portletType);
					if (archive != null) {
						// Lookup archives by descriptor id so we include
						// all previous versions of the portal bean
						// in the package
						DescriptorID did = archive.getDescriptor()
								.getDescriptorID();
						// Matching on the descriptor id pulls in every stored version, not just
						// the one found.
						List archives = cdm.getMatchingComponentArchives(did);
						exportables.addAll(archives);
					}
				} catch (Exception e) {
					LOG.error(e);
					return;
				}
			} else if (type.equals("Service Instance")) {
				SelfExportingServiceConfiguration ssic = new SelfExportingServiceConfiguration(
						id);
				exportables.add(ssic);
			} else if (type.startsWith("Service")) {
				// First, lookup Service by ID using CDM
				// to make sure it exists.
				AbstractComponentArchive archive = cdm
						.getComponentArchive(id);
				if (archive != null) {
					// Lookup archives by descriptor id so we include
					// all previous versions of the Service
					// in the package
					DescriptorID did = archive.getDescriptor()
							.getDescriptorID();
					List archives = cdm.getMatchingComponentArchives(did);
					exportables.addAll(archives);
				}
			} else if (type.startsWith("Nav") && numericVersion < 7.4
					&& numericVersion >= 7.2) {
				// Navigation items are exported separately only on
				// portal versions from 7.2 up to (not including) 7.4.
				try {

					MenuItemDeploymentManager depMan = new MenuItemDeploymentManager();
					ComponentArchiveCarrier navTruck = depMan
							.exportMenuItem(id);

					if (navTruck != null) {
						exportables.addAll(navTruck.getAllArchives());
					}
				} catch (Exception e) {
					LOG.error(e);
					return;
				}
			} else {
				UIDRegistry uidReg = UIDRegistry.getInstance();
				try {
					// any other object is resolved through the UID registry
					exportables.add(uidReg.getObjectFromUID(id));
				} catch (UIDException e) {
					LOG.error(e);
					return;
				}
			}
		}

		if (exportables.size() > 0) {
			ComponentArchiveCarrier truck = null;
			try {
				truck = cdm.exportComponents(exportables, 2);

				// The result may be wrapped in a single carrier or
				// contain a single generic archive; unwrap it before
				// writing the temp file.
				if (truck.size() == 1) {
					Object o = truck.get(0);
					if (o instanceof ComponentArchiveCarrier) {
						truck = (ComponentArchiveCarrier) o;
					} else if (o instanceof GenericComponentArchive) {
						GenericComponentArchive gca = (GenericComponentArchive) o;
						try (FileOutputStream fos = new FileOutputStream(tempFile)) {
							gca.export(fos);
						}
						// Cleared so the carrier export below does not overwrite the file just
						// written.
						truck = null;
					}
				}

				if (truck != null) {
					truck.export(tempFile);
				}

			} catch (Exception e) {
				LOG.error(e);
				return;
			}
		}

		// An empty temp file, e.g. when nothing was exportable, leaves retval null.
		if (tempFile.length() > 0) {
			try {
				// The stream stays open on the temp file for the caller to read.
				retval = new FileInputStream(tempFile);
			} catch (Exception e) {
				LOG.error(e);
				return;
			}
		}
	}

	/**
	 * Returns the resulting Input Stream representing an archive (PSA)
	 * containing all the desired Objects and their metadata.
	 * 
	 * @return export archive InputStream, or null if nothing was exported
	 */
	@Override
	public Object getResult() {
		return retval;
	}
}
