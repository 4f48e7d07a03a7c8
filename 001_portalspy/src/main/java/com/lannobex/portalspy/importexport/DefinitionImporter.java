/*
 * Reads an export zip entry by entry and routes each entry by its name. ".car" entries are copied
 * into the library directory. ".pr" entries are deserialized into PortalResource objects and
 * saved, and entries starting with "clientCert" or "serverCert" are deserialized into certificates
 * and added to the matching store. Each entry is handled in its own try block, so a bad entry is
 * logged and the rest still import. After the loop a RESOURCE_CHANGEALL event is sent on the Bus.
 */
package com.lannobex.portalspy.importexport;

import com.lannobex.portalspy.adapter.shared.copied.SerializationUtils;
import com.lannobex.portalspy.event.Bus;
import com.lannobex.portalspy.event.BusEvent;
import com.lannobex.portalspy.framework.DirUtils;
import com.lannobex.portalspy.framework.IOUtils;
import com.lannobex.portalspy.resource.PortalCARResource;
import com.lannobex.portalspy.resource.PortalResource;
import com.lannobex.portalspy.ssl.ClientCerts;
import com.lannobex.portalspy.ssl.ServerCerts;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the import of definitions from an export file.
 */
public class DefinitionImporter {

    private static final Log LOG = LogFactory.getLog(DefinitionImporter.class);
    private File file;
    /**
     * Set once any .car entry has been seen; it stays true for the rest of the import and is not
     * reset between calls.
     */
    private boolean includeCarFiles = false;

    public DefinitionImporter(File file) {
        this.file = file;
    }

    public void startImport() {
        LOG.debug("Reading import file: " + file.getName());
        try {
            ZipFile zipFile = new ZipFile(file);
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                LOG.debug("Found zip entry: " + entryName + " with comment " + entry.getComment());
                try {
                    // The suffix checks come before the prefix checks, so a name that matches both
                    // a suffix and a prefix takes the suffix branch.
                    if (entryName.endsWith(".car")) {
                        // write car to library dir, keeping only the file name
                        includeCarFiles = true;
                        // new File(entryName).getName() drops any directory part, so an entry such
                        // as "a/b/x.car" is written as library/x.car.
                        IOUtils.copyFromZip(new File(DirUtils.getLibraryDir(), new File(entryName).getName()), entry, zipFile);
                    } else if (entryName.endsWith(".pr")) {
                        // save the portal resource
                        PortalResource pr = (PortalResource) SerializationUtils.deserialize(IOUtils.copyFromZip(entry, zipFile));
                        LOG.debug("Extracted locker item: " + pr);

                        //Fix the location for imported car files.
                        if (includeCarFiles && PortalCARResource.class.getName().equals(entry.getComment())) {
                            PortalCARResource pcr = (PortalCARResource) pr;
                            pcr.setLocation(new File(DirUtils.getLibraryDir(), pcr.getUID() + ".car").getCanonicalPath());
                        }

                        pr.save(false);
                    } else if (entryName.startsWith("clientCert")) {
                        X509Certificate cert = (X509Certificate) SerializationUtils.deserialize(IOUtils.copyFromZip(entry, zipFile));
                        ClientCerts.getInstance().addCert(cert);
                    } else if (entryName.startsWith("serverCert")) {
                        X509Certificate cert = (X509Certificate) SerializationUtils.deserialize(IOUtils.copyFromZip(entry, zipFile));
                        ServerCerts.getInstance().addCert(cert);
                    } else {
                        LOG.warn(entryName + " not imported!");
                    }
                } catch (Exception e) {
                    LOG.error(e);
                }
            }
            LOG.debug("Sending resource changeall event...");
            // Sent even when some entries failed, but not when the zip file cannot be opened.
            Bus.getInstance().sendEvent(BusEvent.Type.RESOURCE_CHANGEALL);
        } catch (IOException e) {
            LOG.error("Import failed.", e);
        }

    }
}
