/*
 * Collects portal definitions and certificates according to a set of include flags, then writes
 * them as entries of one zip file. startExport first gathers items into the exporter's fields:
 * instance definitions (copies with credentials blanked unless requested), CAR definitions with
 * their file paths, SSO definitions, and SSL client and server certificates. writeFile then
 * streams the CAR files, each resource serialized as "<uid>.pr", and numbered certificate entries
 * into the zip. The lists are only added to, never cleared, so a second startExport on the same
 * instance gathers every item again on top of the first.
 */
package com.lannobex.portalspy.importexport;

import com.lannobex.portalspy.adapter.shared.copied.SerializationUtils;
import com.lannobex.portalspy.framework.IOUtils;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.PortalInstanceResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.resource.ResourceException;
import com.lannobex.portalspy.resource.ResourceManager;
import com.lannobex.portalspy.resource.SSOResource;
import com.lannobex.portalspy.ssl.ClientCerts;
import com.lannobex.portalspy.ssl.SSLException;
import com.lannobex.portalspy.ssl.ServerCerts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles exporting the selected definitions to a zip file.
 */
public class DefinitionExporter {

    private static final Log LOG = LogFactory.getLog(DefinitionExporter.class);
    private File file;
    /**
     * Maps each CAR UID to the path of its file on disk; it is filled only when both CAR
     * definitions and CAR files are included.
     */
    private Map<String, String> carFileLocations = new HashMap<String, String>();
    private List<PortalResource> resources = new ArrayList<PortalResource>();
    private List<X509Certificate> clientCerts = new ArrayList<X509Certificate>();
    private List<X509Certificate> serverCerts = new ArrayList<X509Certificate>();
    /**
     * Instance definitions are the only content included by default; every other flag starts
     * false.
     */
    private boolean includeInstanceDefinitions = true;
    private boolean includeUsernames = false;
    private boolean includePasswords = false;
    private boolean includeSSO = false;
    private boolean includeSSL = false;
    /**
     * Takes effect only together with includeCARDefinitions, since CAR file paths are gathered
     * while visiting CAR definitions.
     */
    private boolean includeCARFiles = false;
    private boolean includeCARDefinitions = false;

    public DefinitionExporter(File file){
        this.file = file;
    }

    public boolean isIncludeSSO() {
        return includeSSO;
    }

    public void setIncludeSSO(boolean includeSSO) {
        this.includeSSO = includeSSO;
    }

    public boolean isIncludeSSL() {
        return includeSSL;
    }

    public void setIncludeSSL(boolean includeSSL) {
        this.includeSSL = includeSSL;
    }

    public boolean isIncludeCARDefinitions() {
        return includeCARDefinitions;
    }

    public void setIncludeCARDefinitions(boolean includeCARDefinitions) {
        this.includeCARDefinitions = includeCARDefinitions;
    }

    public void setIncludeInstanceDefinitions(boolean includeInstanceDefinitions) {
        this.includeInstanceDefinitions = includeInstanceDefinitions;
    }

    public boolean isIncludeInstanceDefinitions() {
        return includeInstanceDefinitions;
    }

    public boolean isIncludeUsernames() {
        return includeUsernames;
    }

    public void setIncludeUsernames(boolean includeUsernames) {
        this.includeUsernames = includeUsernames;
    }

    public boolean isIncludePasswords() {
        return includePasswords;
    }

    public void setIncludePasswords(boolean includePasswords) {
        this.includePasswords = includePasswords;
    }

    public boolean isIncludeCARFiles() {
        return includeCARFiles;
    }

    public void setIncludeCARFiles(boolean includeCARFiles) {
        this.includeCARFiles = includeCARFiles;
    }

    /**
     * A ResourceException while gathering is logged and stops the export before writeFile, so no
     * zip file is created or overwritten. Write errors are handled inside writeFile.
     */
    public void startExport() {
        try {
            visitPortalResources();
            writeFile();
        } catch (ResourceException e) {
            LOG.error(e);
        }
    }

    private void visitPortalResources() throws ResourceException {
        //Visit each of the resources
        LOG.debug("Retrieving portal resources...");
        if (includeInstanceDefinitions) {
            visitPortalInstanceResources();
        }
        if (includeCARDefinitions) {
            visitPortalCarResources();
        }
        if (includeSSO) {
            LOG.debug("Retrieving SSO definitions...");
            // The raw List cast turns the listing into List<SSOResource> without a check. The SSO
            // entries with UIDs "ntlm" and "ssl" are always left out of the export.
            for (SSOResource ssor : (List<SSOResource>) (List) ResourceManager.getInstance().listResources(SSOResource.class)) {
                String uid = ssor.getUID();
                if (!uid.equals("ntlm") && !uid.equals("ssl")) {
                    resources.add(ssor);
                }

            }
        }
        if (includeSSL) {
            LOG.debug("Retrieving SSL Cert definitions...");
            try {
                // An SSLException from either certificate store becomes a ResourceException, which
                // aborts the whole export; client certificates already added stay in the list.
                clientCerts.addAll(ClientCerts.getInstance().listCerts());
                serverCerts.addAll(ServerCerts.getInstance().listCerts());
            } catch (SSLException e) {
                throw new ResourceException(e);
            }
        }
    }

    private void visitPortalInstanceResources() throws ResourceException {
        List<PortalInstanceResource> pirs =
                (List<PortalInstanceResource>) ResourceManager.getInstance().listResources(PortalInstanceResource.class);
        LOG.debug("Instance Definitions retrieved: " + pirs.size());
        for (PortalInstanceResource pir : pirs) {
            try {
                // Works on a clone so that nulling the username and password affects only the
                // exported copy, not the listed definition.
                PortalInstanceResource clonedPIR = (PortalInstanceResource) pir.clone();
                if (!includeUsernames) {
                    clonedPIR.setUsername(null);
                }
                if (!includePasswords) {
                    clonedPIR.setPassword(null);
                }
                resources.add(clonedPIR);
            } catch (CloneNotSupportedException e) {
                throw new ResourceException(e);
            }

        }
    }

    private void visitPortalCarResources() throws ResourceException {
        List<PortalCARResource> cars =
                (List<PortalCARResource>) ResourceManager.getInstance().listResources(PortalCARResource.class);
        LOG.debug("CAR Definitions retrieved: " + cars.size());

        //Track the car files if applicable.
        if (includeCARFiles) {
            for (PortalCARResource car : cars) {
                // Keyed by UID so that writeFile can name the entry "<uid>.car", which the
                // importer relies on when it rebuilds the CAR file path.
                carFileLocations.put(car.getUID(), car.getLocation());
            }
        }

        //Add all to be exported.
        resources.addAll(cars);
    }

    /**
     * Entries go in a fixed order: CAR files, then resources, then client certificates and server
     * certificates. The importer depends on CAR files coming before the .pr entries.
     */
    private void writeFile() {
        FileOutputStream fos = null;
        ZipOutputStream out = null;
        try {
            fos = new FileOutputStream(file);
            out = new ZipOutputStream(fos);

            //Write car files to export file
            for (String carGuid : carFileLocations.keySet()) {
                String carLocation = carFileLocations.get(carGuid);
                File carFile = new File(carLocation);
                LOG.debug("Adding to export file: " + carGuid + ".car");
                IOUtils.addToZip(carFile, carGuid + ".car", out, carFile.getName());
            }

            // write resources to export file
            for (PortalResource pr : resources) {
                LOG.debug("Adding portal resource to export file: " + pr);
                byte serialized[] = SerializationUtils.serialize(pr);
                // Serializes the resource as it is stored in the list, so cloned instance
                // definitions carry null credentials when those flags are off. The class name is
                // passed with the entry, and the importer compares the entry comment against the
                // CAR resource class name.
                IOUtils.addToZip(serialized, pr.getUID() + ".pr", out, pr.getClass().getName());
            }

            // write client certificate definitions
            int certno = 1;
            for (X509Certificate cert : clientCerts) {
                LOG.debug("Adding SSL client cert to export file: " + cert);
                byte serialized[] = SerializationUtils.serialize(cert);
                // certno++ yields the current number before incrementing, so the entries are named
                // clientCert1.ser, clientCert2.ser and so on.
                IOUtils.addToZip(serialized, "clientCert" + certno++ + ".ser", out, cert.getClass().getName());
            }

            // write server certificate definitions
            certno = 1;
            for (X509Certificate cert : serverCerts) {
                LOG.debug("Adding SSL server cert to export file: " + cert);
                byte serialized[] = SerializationUtils.serialize(cert);
                IOUtils.addToZip(serialized, "serverCert" + certno++ + ".ser", out, cert.getClass().getName());
            }

            // finish writes the zip's central directory; without it the archive would not be
            // readable as a zip.
            out.finish();
            LOG.debug("Export file created.");
        } catch (IOException e) {
            LOG.error("Could not write file: " + file.getAbsolutePath(), e);
            // The streams are closed before the delete, since an open stream can keep the file
            // from being deleted on some platforms. The finally block closes them again.
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(fos);
            if (file.exists() && !file.delete()) {
                LOG.error("Could not delete incomplete file: " + file.getAbsolutePath());
            }
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(fos);
        }

    }
}
