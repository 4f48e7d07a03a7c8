package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import com.epicentric.common.Installation;
import com.epicentric.deployment.ActivityCue;
import com.epicentric.deployment.ArchiveNotSupportedException;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.DeploymentException;
import com.epicentric.deployment.DeploymentLog;
import com.epicentric.deployment.DeploymentLogList;
import com.epicentric.deployment.file.FileComponentArchiveCarrier;
import com.epicentric.deployment.sql.SQLComponentArchive;
import com.epicentric.deployment.sql.SQLComponentResource;
import com.epicentric.i18n.format.FormattingContext;
import com.epicentric.portalbeans.PortalBeanDeploymentManager;
import com.epicentric.portalbeans.PortalBeanDescriptor;
import com.lannobex.portalspy.adapter.server.fixed015.BaseServlet;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.portlet.management.internal.implementation.provider.portalbean.PortalBeanPortletTypeSpiImpl;
import com.vignette.portal.portlet.management.internal.managementspi.PortletTypeAgent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class processes incoming component archives posted to the servlet.
 * 
 * The servlet's 'doPost' method streams the archive into a temporary file and hands it to the import logic
 * 'importComponentArchive' defined below.
 * 
 * The import returns a 'DeploymentLogList' object, whose status logs tell us whether the import was successful or
 * not.
 * 
 * If any log entry has a failure level (3, 4 or 8), we write the failure messages into our standard log, and return
 * the same messages in the HTTP response with a 500 status code.
 * 
 * Otherwise, the queued portal beans are deployed and a 200 HTTP status code is returned signifying success.
 */
public class Importer extends BaseServlet {

	private static final LogWrapper LOG = new LogWrapper(Importer.class);

	private static final FormattingContext DEFAULT_FORMATTING_CONTEXT = FormattingContext.getDefaultFormattingContext();

	/**
	 * Imports the given component archive.
	 * 
	 * @param archive
	 * @throws Exception
	 *             a DeploymentException when any component failed to import
	 */
	public static void importComponentArchive(File archive) throws Exception {

		FileComponentArchiveCarrier cars = new FileComponentArchiveCarrier(archive);

		ComponentDeploymentManager manager = ComponentDeploymentManager.getInstance();

		DeploymentLogList deploymentLogList = manager.add(cars);

		StringBuffer errors = new StringBuffer();

		// The map's keys are category names (String) and its values are Lists of DeploymentLog.
		// The casts below depend on this.
		Map logMap = deploymentLogList.getStatusLogs();
		Iterator iter = logMap.keySet().iterator();
		while (iter.hasNext()) {

			String key = (String) iter.next();
			LOG.debug("LOG Category: " + key);
			List logList = (List) logMap.get(key);
			Iterator logListIter = logList.iterator();

			while (logListIter.hasNext()) {

				DeploymentLog deploymentLog = (DeploymentLog) logListIter.next();
				String title = deploymentLog.getComponentTitle().format(DEFAULT_FORMATTING_CONTEXT);
				String type = deploymentLog.getComponentType();
				LOG.debug("Imported " + title);

				int logLevel = deploymentLog.getLevel();
				/* Only these log levels count as import failures */
				if (logLevel == 4 || logLevel == 3 || logLevel == 8) {
					String message = deploymentLog.getMessage().format(DEFAULT_FORMATTING_CONTEXT);

					// Each failure becomes one newline-terminated line. All categories are scanned
					// before throwing, so the exception lists every failed component, not just the
					// first.
					String error = type + " import failed for " + title + ". Error: " + message + "\n";
					LOG.error(error);

					errors.append(error);
				}
			}
		}
		// An empty buffer means no entry had level 3, 4 or 8. Entries at other levels are only
		// logged at debug and the method returns normally.
		if (errors.length() > 0) {
			LOG.warning(errors.toString());
			throw new DeploymentException(errors.toString());
		}
	}

	/**
	 * Process the incoming POST consisting of a streamed component archive (.cos file)
	 * 
	 * @param req
	 * @param resp
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		LOG.debug("Post received.");
		LOG.debug("Content length: " + req.getContentLength());
		LOG.debug("Content type: " + req.getContentType());
		try {
			// The temp file is deleted in the finally block whether the import succeeds or throws.
			// The deployment loop below runs only if the import threw nothing.
			File tempFile = File.createTempFile("siterise", null);
			try {
				FileUtils.streamToFile(req.getInputStream(), tempFile);
				importComponentArchive(tempFile);
			} finally {
				tempFile.delete();
			}

			// Deploy the portlet immediately
			PortalBeanDeploymentManager pbdm = PortalBeanDeploymentManager.getInstance();
			// This picks up every archive under "ModuleTypes" still awaiting deployment, not only
			// the one just posted. Each is saved with its new cue and action before it is
			// deployed.
			List queuedPortalBeans = ComponentDeploymentManager.getInstance().getArchivesNeedingDeployment(
					"ModuleTypes");
			Iterator i = queuedPortalBeans.iterator();
			while (i.hasNext()) {
				SQLComponentArchive archive = (SQLComponentArchive) i.next();
				archive.setActivityCue(new ActivityCue(3));
				archive.setAction(1);
				archive.save();
				archive.deploy(pbdm.getDeploymentContext(archive));

				// Deploy on the fly. Make note of the pbd resource so the class can be loaded using the SPI
				String pbdPath = null;
				Iterator j = archive.getAllComponentResources().iterator();
				while (j.hasNext()) {
					SQLComponentResource sqr = (SQLComponentResource) j.next();
					// Only the first resource ending in ".pbd" is used. An archive without one is
					// still deployed, but no portlet type is registered for it.
					if (sqr.getName().endsWith(".pbd")) {
						pbdPath = sqr.getName();
						break;
					}
				}
				if (pbdPath != null) {
					String webappPath = getServletContext().getRealPath("");
					// A separator is appended so the relative resource name can be joined
					// directly, e.g. "/srv/app" becomes "/srv/app/".
					if (!webappPath.endsWith("/") && !webappPath.endsWith("\\"))
						webappPath += "/";
					pbdPath = webappPath + pbdPath;
					File pbdFile = new File(pbdPath);
					if (!pbdFile.exists()) {
						// The substring drops the leading slash, since webappPath already ends in
						// a separator. The fallback looks only for the bare file name inside
						// WEB-INF/config/beans/defs.
						pbdFile = new File(webappPath
								+ "/WEB-INF/config/beans/defs".substring(1,
										"/WEB-INF/config/beans/defs".length()) + "/"
								+ FileUtils.getFileName(pbdPath));
						pbdPath = pbdFile.getCanonicalPath();
						if (!pbdFile.exists()) {
							LOG.warning("Could not locate inbound PBD: " + pbdPath);
							// This skips registration for this archive only. It has already been
							// saved and deployed, the remaining archives are still processed, and
							// the response is still 200.
							continue;
						}
					}

					// Following the way the deployment manager loads PBD's (the methods are not public):
					Method loadPBDMeth = PortalBeanDescriptor.class.getDeclaredMethod("loadDescriptor",
							new Class[] { String.class });
					loadPBDMeth.setAccessible(true);
					PortalBeanDescriptor pbd = (PortalBeanDescriptor) loadPBDMeth.invoke(null,
							new Object[] { pbdPath });

					PortletTypeAgent pTAgent = PortletTypeAgent.getInstance();
					pTAgent.registerPortletType(pbd.getTitle(), pbd.getDescription(), Collections.EMPTY_LIST,
							new PortalBeanPortletTypeSpiImpl(pbd));

					// This runs after the single descriptor has been registered as a portlet type,
					// and reloads every descriptor from the server.
					Method loadPBDMethod = PortalBeanDescriptor.class.getDeclaredMethod("loadDescriptorsFromServer");
					loadPBDMethod.setAccessible(true);
					loadPBDMethod.invoke(null, new Object[] {});
				}
			}

			// 200 is reached only when the import and every archive's deployment completed without
			// throwing.
			resp.setStatus(HttpServletResponse.SC_OK);
		} catch (ArchiveNotSupportedException anse) {

			String msg = anse.getMessage(); // the required version is the last word of the message

			// If the message has no space, lastIndexOf gives -1 and the whole message becomes the
			// source version.
			String sourceVersion = msg.substring(msg.lastIndexOf(" ") + 1);
			String targetVersion = Installation.getVersionOnly();

			resp.setStatus(HttpServletResponse.SC_CONFLICT);

			try {
				// The body is "source|target", split on the single '|'.
				resp.getOutputStream().print(sourceVersion + "|" + targetVersion);
				resp.getOutputStream().flush();
			} catch (IOException ioe) {
				LOG.error(ioe);
			}

		} catch (Exception e) {
			LOG.error(e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // 500
			/* Send the exception text back to the client */
			try {
				// For a failed import this is the newline-separated list built by
				// importComponentArchive. A null message is written as the text "null".
				resp.getOutputStream().print(e.getMessage());
				resp.getOutputStream().flush();
			} catch (IOException ioe) {
				LOG.error(ioe);
			}
		}
	}
}
