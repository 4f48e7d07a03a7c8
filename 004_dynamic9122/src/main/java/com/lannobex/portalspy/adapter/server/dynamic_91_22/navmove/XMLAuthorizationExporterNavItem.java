/*
 * Gathers the authorization grants on each exported permissionable object and later writes them
 * out as an "authorization-list" XML element. exportObject looks at both the system context and
 * the site context, where the site is resolved from the master exporter's site UID. For each
 * principal granted access, it exports that principal once and records one AuthorizationData
 * object per (permissionable, grantee, permission, context) in authorizationSet. getNode then
 * turns every recorded object into DOM, so all exportObject calls must come before getNode.
 * Non-public platform members are reached through reflection.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.authorization.AuthorizationContext;
import com.epicentric.authorization.AuthorizationException;
import com.epicentric.authorization.AuthorizationManager;
import com.epicentric.authorization.DOMGenerator;
import com.epicentric.authorization.Permission;
import com.epicentric.authorization.PermissionList;
import com.epicentric.authorization.Permissionable;
import com.epicentric.authorization.Principal;
import com.epicentric.authorization.PrincipalSet;
import com.epicentric.common.AuthorizationDictionary;
import com.epicentric.deployment.ComponentArchiveCarrier;
import com.epicentric.deployment.GenericComponentArchiveCarrier;
import com.epicentric.deployment.XMLExporterBase;
import com.epicentric.deployment.XMLMasterExporter;
import com.epicentric.entity.Entity;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.site.Site;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.log.LogWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLAuthorizationExporterNavItem extends XMLExporterBase {
   private static final LogWrapper LOG = new LogWrapper(XMLAuthorizationExporterNavItem.class);
   /**
    * Stays null if the lookup below fails. getDeclaredConstructor then throws in visitPermissions,
    * the generic catch logs it, and no grants are collected.
    */
   private static Class AUTH_DATA_CLASS;
   /**
    * Grants collected across all exportObject calls and read only by getNode. HashSet iteration
    * order decides the order of the written elements.
    */
   private HashSet authorizationSet;
   /**
    * Grantees already exported, so a principal granted on many objects goes to the master exporter
    * and the repository settings exporter only once per exporter instance.
    */
   private HashSet visitedPrincipals;
   private RepositorySettingsExporter rse = new RepositorySettingsExporter();

   // AuthorizationData is not public, so it is loaded by name
   static {
      try {
          AUTH_DATA_CLASS = Class.forName("com.epicentric.authorization.AuthorizationData");
      } catch (Exception e) {
          // The failure is only logged, so the class still loads and construction still succeeds.
          LOG.error(e);
      }
   }

    public XMLAuthorizationExporterNavItem(XMLMasterExporter masterExporter) {
        super(masterExporter);
        this.authorizationSet = new HashSet();
        this.visitedPrincipals = new HashSet();
    }

    public Collection getExportableClasses() {
        return Collections.singleton(Permissionable.class);
    }

    public void exportObject(Object object) {
        // Anything that is not a Permissionable is ignored without logging.
        if (object instanceof Permissionable) {
            this.visitPermissionable((Permissionable)object);
        }
    }

    private void visitPermissionable(Permissionable permissionable) {
        try {
            // The site is looked up on every call. If it cannot be resolved, the exception is
            // thrown before either visit, so nothing is collected for this object.
            Site site = (Site)UIDRegistry.getInstance().getObjectFromUID(this.getMasterExporter().getSiteUID());
            // Both contexts are visited, system first, and each record keeps its own context. A
            // grant held in both contexts therefore yields two records.
            this.visitPermissions(AuthorizationDictionary.SYSTEM_CONTEXT, permissionable);
            this.visitPermissions(site, permissionable);
        }
        catch (UIDException ex) {
            // Logged at level 2, and the object is skipped.
            this.getLogger().log(2, "Permissions", "authorization-list", new FormattableString("authorization-list", Locale.US), new FormattableString("Unable to resolve site with uid " + this.getMasterExporter().getSiteUID(), Locale.US));
        }
    }

    private void visitPermissions(AuthorizationContext context, Permissionable permissionable) {
        try {
           // listPermittedPrincipals and the AuthorizationData constructor are not accessible, so they are reached via reflection
           Method listPrincipalsMethod = AuthorizationManager.class.getDeclaredMethod("listPermittedPrincipals",new Class[]{
                   Permissionable.class, AuthorizationContext.class});
           listPrincipalsMethod.setAccessible(true);
           // An error raised inside the invoked method arrives wrapped by reflection and is
           // handled by the outer catch.
           PrincipalSet principals = (PrincipalSet)listPrincipalsMethod.invoke(AuthorizationManager.getAuthorizationManager(),new Object[]{permissionable,context});
           Constructor authDataConst = AUTH_DATA_CLASS.getDeclaredConstructor(new Class[]{
                   Permissionable.class, Principal.class,Permission.class, AuthorizationContext.class});
           authDataConst.setAccessible(true);
           Iterator i = principals.iterator();
           while (i.hasNext()) {
              final Principal grantee = (Principal)i.next();
              // A new grantee is marked before export and cast to Entity for the master exporter,
              // which assumes every listed principal is an Entity.
              if (!this.visitedPrincipals.contains(grantee)) {
                  this.visitedPrincipals.add(grantee);
                  this.getMasterExporter().exportObject((Entity)grantee);
                  this.rse.visitRepositoryElement(this.getMasterExporter(), grantee);
              }
              try {
                  // The grantee is wrapped in a one-element set so that each returned permission
                  // can be paired with exactly this grantee.
                  final PrincipalSet oneGrantee = new PrincipalSet();
                  oneGrantee.add(grantee);
                  final PermissionList permissionList = AuthorizationManager.getAuthorizationManager().listPermissions(permissionable, oneGrantee, context);
                  final Iterator j = permissionList.iterator();
                  while (j.hasNext()) {
                      // Each permission becomes one record. For example, two grantees holding
                      // three and one permissions give four records for this context.
                      this.authorizationSet.add(authDataConst.newInstance(new Object[]{permissionable, grantee, (Permission)j.next(), context}));
                  }
              }
              catch (AuthorizationException ex) {
                  this.getLogger().log(2, ex, "Permissions", "authorization", new FormattableString("authorization-list", Locale.US), new FormattableString("Problem with grantees", Locale.US));
              }
           }
        }
        catch (Exception ex) {
           this.getLogger().log(2, ex, "Permissions", "authorization", new FormattableString("authorization-list", Locale.US), new FormattableString("Problem with grantees", Locale.US));
        }
    }

    public Node getNode() {
        final Element result = this.getMasterExporter().getDocument().createElement("authorization-list");
        // The generator builds its nodes in the master exporter's document, so the fragment can be
        // appended below.
        final DOMGenerator generator = new DOMGenerator(this.getMasterExporter().getDocument(), this.getLogger());
        this.getLogger().log(1, "Permissions", "authorization-list", new FormattableString("authorization-list", Locale.US), new FormattableString("Starting ...", Locale.US));
        try {
            // visitAuthorization is not accessible, so it is invoked via reflection
            Method visitAuthMethod = DOMGenerator.class.getDeclaredMethod("visitAuthorization",new Class[]{AUTH_DATA_CLASS});
            visitAuthMethod.setAccessible(true);
            // An exception on any record stops the remaining records, but whatever was generated
            // before it is still appended.
            Iterator i = this.authorizationSet.iterator();
            while (i.hasNext()) {
                visitAuthMethod.invoke(generator,new Object[]{i.next()});
            }
        }
        catch (Exception e) {
           LOG.error(e);
        }
        // Runs even after a failure, so the result may be an empty or partial list.
        result.appendChild(generator.getDocumentFragment());
        return result;
    }

    public Collection getI18NObjects() {
        // There are no localizable objects to report.
        return Collections.EMPTY_LIST;
    }

    public ComponentArchiveCarrier getComponentArchiveCarrier() {
        return new GenericComponentArchiveCarrier("Permissionable");
    }
}
