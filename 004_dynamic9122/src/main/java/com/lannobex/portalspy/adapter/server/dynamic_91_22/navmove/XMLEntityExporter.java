/*
 * Selects user-group entities for export and writes them as an "entity-list" XML element.
 * exportObject accepts only entities whose type ID matches one of four group types. visitEntity
 * records each accepted entity and then walks up through its parent principals recursively,
 * recording them whatever their type. getNode afterwards passes every recorded object to the
 * entity DOM generator.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.authorization.AuthorizationException;
import com.epicentric.authorization.Principal;
import com.epicentric.authorization.PrincipalSet;
import com.epicentric.deployment.ComponentArchiveCarrier;
import com.epicentric.deployment.GenericComponentArchiveCarrier;
import com.epicentric.deployment.XMLExporterBase;
import com.epicentric.deployment.XMLMasterExporter;
import com.epicentric.entity.DOMGenerator;
import com.epicentric.entity.Entity;
import com.epicentric.entity.EntityType;
import com.epicentric.i18n.format.FormattableString;
import com.vignette.portal.log.LogWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLEntityExporter extends XMLExporterBase {
    private static final LogWrapper LOG = new LogWrapper(XMLEntityExporter.class);
    /**
     * Parents already walked. A parent reached by two paths is visited once, and a cycle in the
     * parent graph ends the recursion instead of repeating.
     */
    private HashSet visitedPrincipals;

    public XMLEntityExporter(XMLMasterExporter masterExporter) {
        super(masterExporter);
        this.visitedPrincipals = new HashSet();
    }

    public Collection getExportableClasses() {
        return Collections.singleton(Entity.class);
    }

    public void exportObject(Object object) {
        if (object instanceof Entity) {
            final Entity entity = (Entity)object;
            final EntityType entityType = entity.getEntityType();
            // Only these four exact type IDs pass. For example, an entity typed
            // "epi:usergroup.standard" is visited, while an entity of any other type is dropped
            // silently.
            if (entityType.getID().equals("epi:usergroup.standard") || entityType.getID().equals("epi:usergroup.system.standard") || entityType.getID().equals("epi:usergroup.system.everyone") || entityType.getID().equals("epi:usergroup.system.registered")) {
                this.visitEntity(entity);
            }
        }
    }

    // Exports the entity and, recursively, all of its parent principals
    private void visitEntity(Entity entity) {
        // The entity is recorded before its parents are walked, so it stays recorded even if
        // listing the parents fails.
        this.addExportedObject(entity);
        Principal principal = (Principal)entity;
        try {
            PrincipalSet pset = principal.getParentPrincipals(false);
            Iterator parentIterator = pset.iterator();
            while (parentIterator.hasNext()) {
                Entity principalEntity = (Entity)parentIterator.next();
                if (!this.visitedPrincipals.contains(principalEntity)) {
                    // The parent is marked before the recursive call, so a cycle leading back to
                    // it stops here.
                    this.visitedPrincipals.add(principalEntity);
                    visitEntity(principalEntity);
                }
            }
        }
        catch (AuthorizationException ex) {
            // Only logged. The entity keeps its record but loses the ancestors above it.
            LOG.error("[entity] XMLEntityExporter.visitEntity: " + ex.getMessage(), ex);
        }
    }

    public Node getNode() {
        Element result = this.getMasterExporter().getDocument().createElement("entity-list");
        DOMGenerator generator = new DOMGenerator(this.getMasterExporter().getDocument(), this.getLogger());
        this.getLogger().log(1, "epi:usergroup.standard", "entity", new FormattableString("entity", Locale.US), new FormattableString("Starting ...", Locale.US));
        // The loop body sits in the update clause, and each recorded object is cast to Entity and
        // visited in turn.
        for (Iterator i = this.getExportedObjects().iterator(); i.hasNext(); generator.visitEntity((Entity)i.next()));
        result.appendChild(generator.getDocumentFragment());
        return result;
    }

    public ComponentArchiveCarrier getComponentArchiveCarrier() {
        return new GenericComponentArchiveCarrier("entity");
    }
}
