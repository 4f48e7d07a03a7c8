/*
 * Prepares the portal for the adapter when deployed. It logs the portal version details and tries
 * to remove a legacy console menu item. On portals at 7.1 or later, it backs up the portal's
 * metrics map once and replaces it with the copy packaged in the web application; on 7.22 or later
 * it also reloads the map so the change takes effect at once.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import com.epicentric.common.Installation;
import com.epicentric.common.Props;
import com.epicentric.metrics.agent.MetricsDataUtil;
import com.lannobex.portalspy.adapter.server.fixed015.PSARemoveAction;
import com.lannobex.portalspy.adapter.server.fixed015.ServiceDeployer;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.vignette.portal.log.LogWrapper;

import java.io.File;
import java.lang.reflect.Method;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Deployer for <b>Dynamic</b> Portal Spy Adapter
 * 
 */
public class Deployer implements ServiceDeployer {

    /** logger */
    private static final LogWrapper LOG = new LogWrapper(Deployer.class);

    /**
     * Returns a numeric representation of the portal version.
     * 
     * @return numeric pvr
     */
    private double getNumericVersion() {
        // Turns the portal's version string into a number so deploy can compare it against
        // thresholds such as 7.1 and 7.22.
        return VersionInfo.numericPortalVersion(Installation.getVersionOnly());
    }

    /**
     * Callback with servlet context as an additional parameter.
     * Removes the legacy console menu item and installs the packaged metrics map.
     */
    @SuppressWarnings("deprecation")
    public boolean deploy(HttpServletRequest request, ServletContext context) {
        boolean success = true;
        LOG.debug("invoked");

        double numericVersion = getNumericVersion();
        LOG.debug("Portal Major Version: " + numericVersion);
        LOG.debug("Version Only: " + Installation.getVersionOnly());
        LOG.debug("Product ID: " + Installation.getProductIdentifier());
        LOG.debug("Build: " + Installation.getBuildNumber());

        try {
            // A failed removal is only logged as a warning and does not change the result, so
            // deployment goes on.
            PSARemoveAction.removeConsoleMenuItem( "c_portalspy", request.getSession() );
        }
        catch ( Exception e ) {
        	LOG.warning("Failed to remove legacy console menu item.", e);
        }
        
        // On portals below 7.1 the map is left untouched and the method returns false.
        if (numericVersion >= 7.1) {
            // metrics map is located in:
            // vaphome + "/system/" + "vignette_metrics_map.xml"
            String vaphome = Props.getProperty("com.vignette.portal.installdir.path");
            LOG.debug("Portal Install Dir: " + vaphome);

            LOG.debug("Copying metrics map and reloading metrics...");
            try {
                File origMetricsMap = new File(vaphome + "/system/"
                        + "vignette_metrics_map.xml");
                File backupMetricsMap = new File(vaphome + "/system/"
                        + "vignette_metrics_map.xml"
                        + ".pre_portalspy");

                // The map is copied only when no backup exists yet, so a later deploy neither
                // overwrites the first backup with the packaged map nor installs the map again.
                if (origMetricsMap.exists() && !backupMetricsMap.exists()) {
                    FileUtils.copyFile(origMetricsMap.getCanonicalPath(), backupMetricsMap.getCanonicalPath());
                    FileUtils.copyFile(context.getRealPath("/portalspy/vignette_metrics_map.xml"),
                            vaphome + "/system/" + "vignette_metrics_map.xml");

                    // reload the metrics map for immediate effect (7.22+):
                    if (numericVersion >= 7.22) {
                        // The reload method is found with getDeclaredMethod and made accessible
                        // before it is invoked on the instance returned by getInstance.
                        Method reloadMetricsMap = MetricsDataUtil.class.getDeclaredMethod("reload");
                        reloadMetricsMap.setAccessible(true);
                        reloadMetricsMap.invoke(MetricsDataUtil.getInstance());
                    }
                }
            }
            catch (Exception e) {
                LOG.error(e);
                // Any failure in the backup, copy or reload makes deploy return false, and a copy
                // that already succeeded is not undone.
                success = false;
            }
            LOG.debug("Finished deploy.");
        }
        else {
            success = false;
        }
        return success;
    }
}
