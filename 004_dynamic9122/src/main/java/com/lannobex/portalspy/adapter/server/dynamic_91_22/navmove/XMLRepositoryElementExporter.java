/*
 * Collects the repository element references that the master exporter passes in and writes them
 * out as a repository-list element. exportObject records only RepositoryElementReference instances
 * and drops everything else. getNode later passes each recorded reference, together with the list
 * element, to one RepositoryDOMGenerator, and after the loop appends the generator's fragment to
 * that element.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.deployment.ComponentArchiveCarrier;
import com.epicentric.deployment.GenericComponentArchiveCarrier;
import com.epicentric.deployment.XMLExporterBase;
import com.epicentric.deployment.XMLMasterExporter;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.repository.Repository;
import com.epicentric.repository.RepositoryElementReference;
import com.vignette.portal.log.LogWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLRepositoryElementExporter extends XMLExporterBase
{
    private static final LogWrapper LOG = new LogWrapper(XMLRepositoryElementExporter.class);

    public XMLRepositoryElementExporter(XMLMasterExporter masterExporter)
    { super(masterExporter); }

    public Collection getExportableClasses()
    { return Collections.singleton(Repository.class); }

    public void exportObject(Object object)
    {
        if (object instanceof RepositoryElementReference)
        {
            addExportedObject(object);
        }
    }

    public Node getNode()
    {
        Element result = getMasterExporter().getDocument().createElement("repository-list");

        RepositoryDOMGenerator generator = new RepositoryDOMGenerator(getMasterExporter().getDocument(), getLogger());

        getLogger().log(1, "Repositories", "repository", new FormattableString("repository", Locale.US), new FormattableString("Starting ...", Locale.US));

        for (Iterator i = getExportedObjects().iterator(); i.hasNext(); ) 
        {
            RepositoryElementReference ref = (RepositoryElementReference)i.next();
            // The generator gets the list element as well as the reference. Its accumulated
            // fragment is appended only after every reference has been visited.
            generator.visitRepositoryElementReference(result, ref);
        }

        result.appendChild(generator.getDocumentFragment());

        return result;
    }

    public ComponentArchiveCarrier getComponentArchiveCarrier()
    { return new GenericComponentArchiveCarrier("repository"); }
}
