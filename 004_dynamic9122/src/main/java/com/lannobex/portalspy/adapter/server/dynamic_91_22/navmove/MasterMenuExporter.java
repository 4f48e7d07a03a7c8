/*
 * Builds the deployment archive carrier for a navigation export. It collects each child exporter's
 * carrier and finds the archive in the carrier named "navigation". It records the descriptor ID of
 * every archive in the other carriers. Except for export types 4 and 8, it serializes this
 * exporter's document into the navigation descriptor's specialist configuration and attaches i18n
 * resources. Every collected descriptor ID is then registered as a previous component of the
 * navigation descriptor, so those components come first.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.deployment.AbstractComponentArchive;
import com.epicentric.deployment.AbstractComponentResource;
import com.epicentric.deployment.ComponentArchiveCarrier;
import com.epicentric.deployment.ComponentDescriptor;
import com.epicentric.deployment.DeploymentUtils;
import com.epicentric.deployment.DescriptorID;
import com.epicentric.deployment.GenericComponentArchiveCarrier;
import com.epicentric.deployment.XMLExporter;
import com.epicentric.deployment.XMLMasterExporter;
import com.epicentric.dom.DOMUtils;
import com.epicentric.uid.UniquelyIdentifiable;
import com.vignette.portal.log.LogWrapper;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;

public class MasterMenuExporter extends XMLMasterExporter {
    private static final LogWrapper LOG = new LogWrapper(MasterMenuExporter.class);

    public MasterMenuExporter(Document document, int major, int minor, String build, int type) {
        super(document, major, minor, build, type);
    }

    public MasterMenuExporter(Document document, int major, int minor, String build, int type, String siteUID) {
        super(document, major, minor, build, type, siteUID);
    }

    /**
     * Returns the combined carrier even when no navigation archive is found. In that case the
     * collected IDs are discarded and no descriptor is changed.
     */
    public ComponentArchiveCarrier getComponentArchiveCarrier(String name) {
        ComponentArchiveCarrier carrier = new GenericComponentArchiveCarrier(name);
        AbstractComponentArchive exportArchive = null;
        String carrierName = "navigation";
        List required = new LinkedList();

        Collection exporters = Collections.emptySet();

        try {
            // getExporters is non-public on XMLMasterExporter. If reflection fails, exporters
            // stays the empty set and the method returns an empty carrier.
            Method getExportersMethod = XMLMasterExporter.class.getDeclaredMethod("getExporters");
            getExportersMethod.setAccessible(true);
            exporters = (Collection) getExportersMethod.invoke(this);
        } catch (Exception e) {
            LOG.error(e);
        }


        Iterator i = exporters.iterator();
        while (i.hasNext()) {
            XMLExporter exporter = (XMLExporter) i.next();
            ComponentArchiveCarrier child = exporter.getComponentArchiveCarrier();
            if (child != null) {
                carrier.add(child);
                if (child.getName().equals(carrierName)) {
                    // When the navigation carrier holds several archives, the loop keeps
                    // overwriting exportArchive, so the last one wins.
                    Iterator in = child.iterator();
                    while (in.hasNext())
                        exportArchive = (AbstractComponentArchive) in.next();
                } else {
                    Iterator in = child.iterator();
                    while (in.hasNext()) {
                        AbstractComponentArchive archive = (AbstractComponentArchive) in.next();
                        ComponentDescriptor cd = archive.getDescriptor();
                        DescriptorID did = cd.getDescriptorID();
                        required.add(did);
                    }
                }
            }
        }

        if (exportArchive != null) {
            int type = getExportType();
            Document document = getDocument();
            ComponentDescriptor cd = exportArchive.getDescriptor();
            // Types 4 and 8 skip the XML and i18n step but still get the previous-component links
            // below.
            if ((type != 4) && (type != 8)) {
                document.appendChild(getNode());
                // The XML declaration is prepended by hand to the string from
                // DOMUtils.saveToString.
                String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        DOMUtils.saveToString(document);
                cd.setSpecialistConfiguration(xml);

                addI18NResources(exportArchive);
            }

            Iterator it = required.iterator();
            while (it.hasNext()) {
                DescriptorID did = (DescriptorID) it.next();
                cd.addPreviousComponent(did);
            }
        }

        return carrier;
    }

    /**
     * Sets action 1 on every resource of kind 6 already in the archive. It then adds i18n
     * resources by UID for each object from getI18NObjects that is UniquelyIdentifiable; other
     * objects are skipped.
     */
    private void addI18NResources(AbstractComponentArchive archive) {
        Iterator i = archive.getComponentResources(6).iterator();
        while (i.hasNext()) {
            ((AbstractComponentResource) i.next()).setAction(1);
        }

        Iterator objectIterator = getI18NObjects().iterator();
        while (objectIterator.hasNext()) {
            Object obj = objectIterator.next();

            if ((obj instanceof UniquelyIdentifiable))
                DeploymentUtils.addI18NResourcesForObject(archive, ((UniquelyIdentifiable) obj).getUID());
        }
    }
}
