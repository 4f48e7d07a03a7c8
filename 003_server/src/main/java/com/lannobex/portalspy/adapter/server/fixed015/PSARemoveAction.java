package com.lannobex.portalspy.adapter.server.fixed015;

import com.epicentric.common.Props;
import com.epicentric.deployment.AbstractComponentArchive;
import com.epicentric.deployment.ComponentDeploymentManager;
import com.epicentric.deployment.DeploymentDBAgent;
import com.epicentric.deployment.DescriptorID;
import com.epicentric.dom.DOMUtils;
import com.epicentric.i18n.format.Formattable;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.metastore.MetaStore;
import com.epicentric.metastore.MetaStoreDocument;
import com.epicentric.metastore.MetaStoreFolder;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.website.admin.external.action.Action;
import com.vignette.portal.website.admin.external.action.ActionResult;
import com.vignette.portal.website.admin.external.control.ActionResponse;
import com.vignette.portal.website.admin.external.control.AdminRequest;
import com.vignette.portal.website.admin.internal.component.AdminComponentConfiguration;
import com.vignette.portal.website.admin.internal.consolemenu.ConsoleMenuManager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;

/**
 * Removes the PortalSpy adapter component by restoring the Metrics Map,
 * removing the Console Menu item and deleting the component archives.
 */
public class PSARemoveAction extends Action {
    private static final LogWrapper LOG = new LogWrapper(PSARemoveAction.class);
    private static final String CONSOLEMENU_ATTRIBUTE = "vgn_adminconsole_consolemenu";

    @Override
    public ActionResult perform(AdminRequest request, ActionResponse response) {
        LOG.debug("PSARemoveAction invoked");

        HttpSession session = request.getSession();

        try {
            deleteAdapterComponent(session);
        } catch (Exception e) {
            LOG.error(e);
            // Any exception thrown out of deleteAdapterComponent becomes an error result carrying
            // its message.
            return getErrorActionResult(request, response,
                    new Formattable[] { new FormattableString(e.getMessage()) });
        }

        return new ActionResult(response.createServerConsoleAdminURL());
    }

    /**
     * Deletes the PortalSpy adapter component and restores the Metrics Map.
     * @param session the user's current session.
     * @throws Exception if an error occurs.
     */
    public static void deleteAdapterComponent(HttpSession session)
            throws Exception {
        final String vaphome = Props.getProperty("com.vignette.portal.installdir.path");

        // Try to restore the Metrics Map
        try {
            // The copy saved under the ".pre_portalspy" suffix is moved back over the live Metrics
            // Map, and only when that copy exists.
            final String backup = vaphome + "/system/" + "vignette_metrics_map.xml" + ".pre_portalspy";
            final String current = vaphome + "/system/" + "vignette_metrics_map.xml";

            if ((new File(backup)).exists()) {
                FileUtils.moveFile(backup, current);
            }
        } catch (IOException ioe) {
            // A failed restore is only logged, so the menu item and archives are still removed.
            LOG.warning(ioe);
        }

        // Try to remove the Console Menu item
        try {
            PSARemoveAction.removeConsoleMenuItem(
                    "c_portalspyadapter", session);
        } catch (Exception e) {
            // Menu removal is best effort, like the restore above. Archive deletion still runs
            // after it fails.
            LOG.warning(e);
        }

        // Try to delete the Adapter Component from the component deployment manager
        if (!session.getServletContext().getServerInfo().contains("WebSphere")) {
            // Archives are only removed when the server info lacks "WebSphere". Exceptions from
            // this part are not caught here and reach perform.
            final DescriptorID did = new DescriptorID("Admin Component",
                    "c_portalspyadapter");

            final List archives = ComponentDeploymentManager.getInstance()
                    .getMatchingComponentArchives(did);

            Iterator i = archives.iterator();
            while (i.hasNext()) {
                AbstractComponentArchive archive = (AbstractComponentArchive) i.next();
                // Deployed archives go through the deployment manager. Archives that are not
                // deployed are only deleted from the deployment database by their ID.
                if (archive.isDeployed()) {
                    ComponentDeploymentManager.getInstance().remove(archive);
                } else {
                    DeploymentDBAgent.deleteArchive(archive.getArchiveID());
                }
            }
        }
    }

    /**
     * Removes the PortalSpy adapter console menu item.
     *
     * @param componentID the component id of the menu item to remove
     * @param session the user's current session.
     * @throws Exception if an error occurs removing the menu item.
     */
    public static void removeConsoleMenuItem(String componentID,
            HttpSession session) throws Exception {
        MetaStoreFolder folder = MetaStore.getDefaultMetaStore().getFolder(
                "/system/adminconsole/components/config/", false);

        MetaStoreDocument document = folder.getDocument(componentID, false);

        if (document != null) {
            Node configNode = DOMUtils.getXMLDocumentFromText(
                    (String) document.getObject()).getDocumentElement();
            AdminComponentConfiguration adminconfig =
                    new AdminComponentConfiguration(configNode);
            ConsoleMenuManager.getInstance().removeMenuContent(adminconfig);
        } else {
            // A missing document is not an error and only skips the menu removal.
            LOG.debug("legacy console menu not found");
        }

        // The session attribute is cleared whether or not the config document was found.
        session.removeAttribute(CONSOLEMENU_ATTRIBUTE);
    }
}
