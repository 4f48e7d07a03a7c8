/*
 * Imports repository element references from a "repository-list" XML node into the main repository
 * of the site named by the master importer, collecting every creation in one repository
 * transaction that is committed at the end. importObject walks the child
 * "repository-element-reference" nodes and hands each one to importRepositoryElementReference.
 * That method reads the element, source and target UIDs and maps portal beans and bean descriptors
 * to their portlet or portlet type UIDs through translateRepositoryElementUID. It then creates the
 * reference through a reflective call on RepositoryManager. When UndoOperationManager reports that
 * undo is needed, each reference also registers an undo that deletes matching references whose
 * element no longer resolves. A failure on one reference is logged and skipped; only an
 * unresolvable main repository or a failed commit aborts the import.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.deployment.ImportException;
import com.epicentric.deployment.XMLImporterBase;
import com.epicentric.deployment.XMLMasterImporter;
import com.epicentric.dom.DOMUtils;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.portalbeans.PortalBean;
import com.epicentric.portalbeans.PortalBeanDescriptor;
import com.epicentric.repository.CannotDeleteRepositoryElementReferenceException;
import com.epicentric.repository.CannotLoadRepositoryElementReferenceException;
import com.epicentric.repository.Repository;
import com.epicentric.repository.RepositoryElementReference;
import com.epicentric.repository.RepositoryException;
import com.epicentric.repository.RepositoryManager;
import com.epicentric.repository.RepositoryTransaction;
import com.epicentric.site.Site;
import com.epicentric.site.SiteManager;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.log.LogWrapper;
import com.vignette.portal.portlet.management.external.Portlet;
import com.vignette.portal.portlet.management.external.PortletException;
import com.vignette.portal.portlet.management.external.backwardscompatibility.PortalBeanRegistry;
import com.vignette.portal.portlet.management.external.backwardscompatibility.PortalBeanTypeRegistry;
import com.vignette.portal.portlet.management.external.extension.jsr.JsrPortletManager;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLRepositoryElementImporter extends XMLImporterBase
{
    /**
     * Only returned by getImportedObjects when the reflective call to the base class accessor
     * fails; nothing in this class adds to it.
     */
    private Collection importedObjects = new HashSet();
    private static final LogWrapper LOG = new LogWrapper(XMLRepositoryElementImporter.class);

    /**
     * Reaches the base class's own getImportedObjects by reflection with setAccessible, so callers
     * get the base class collection; any exception is swallowed and the local set is returned
     * instead.
     */
    public Collection getImportedObjects()
    {
        Collection retval = importedObjects;
        try
        {
            Method superClassMethod = XMLImporterBase.class.getDeclaredMethod("getImportedObjects");
            superClassMethod.setAccessible(true);
            retval = (Collection)superClassMethod.invoke(this);
        }
        catch(Exception e){}

        return retval;
    }
    
    public XMLRepositoryElementImporter(XMLMasterImporter masterImporter)
    {
        super(masterImporter);
    }

    /**
     * Declares the node name this importer handles, matching the name check at the top of
     * importObject.
     */
    public Collection getResponsibilities()
    {
        return Collections.singleton("repository-list");
    }

    /**
     * Declares a dependency on whatever handles "category-list" nodes.
     */
    public Collection getDependencies()
    {
        return Collections.singleton("category-list");
    }

    public void importObject(Node repositoryList) throws ImportException
    {
        LOG.debug("importObject node");
        // Nodes with any other name are ignored without logging or error.
        if (!"repository-list".equals(repositoryList.getNodeName()))
        {
            return;
        }

        // Go through the list of repository element references, importing each
        // one individually
        NodeList repositories = repositoryList.getChildNodes();

        getLogger().log(1, "Repositories", "repository-list", new FormattableString("repository-list", Locale.US), new FormattableString("Starting ...", Locale.US));

        // Cache the transaction so that we don't have to write to the database
        // for each one
        RepositoryTransaction transaction = RepositoryManager.getInstance().createRepositoryTransaction();
        // The master importer must be a MasterMenuImporter, since the site UID comes from it; any
        // other type fails here with a ClassCastException.
        Site site = SiteManager.getInstance().getSite(((MasterMenuImporter) getMasterImporter()).getSiteUID());
        Repository repository = null;
        // If the main repository cannot be resolved, the import aborts before any reference is
        // processed.
        try
        {
            repository = site.getMainRepository();
        }
        catch (UIDException uidEx)
        {
            throw new ImportException(uidEx);
        }
            
        // Only direct children with this exact name are imported; text nodes and other elements
        // between them are skipped.
        for (int i = 0; i < repositories.getLength(); i++)
        {
            if ("repository-element-reference".equals(repositories.item(i).getNodeName()))
            {
                importRepositoryElementReference(transaction,  repositories.item(i));
            }
        }
        try
        {
            LOG.debug("committing repository transaction...");
            // The single commit happens after every reference has been handed to the transaction;
            // a failure is logged and rethrown as ImportException.
            transaction.commit();
        }
        catch (RepositoryException ex)
        {
            LOG.error("Commit failed: " + ex);
            throw new ImportException(ex);
        }
    }

    /**
     * Handles one reference node and never throws: an unknown element UID (UIDException) or a
     * PortletException is logged here, and createRepositoryElementReference swallows its own
     * errors, so the caller's loop always continues.
     */
    void importRepositoryElementReference(RepositoryTransaction rt, Node rer)
    {
        LOG.debug("importRER");
        String reUID = DOMUtils.getChildValue(rer, "repository-element-uid");
        String sourceUID = DOMUtils.getChildValue(rer, "source-uid");
        String targetUID = DOMUtils.getChildValue(rer, "target-uid");
        try
        {
            // Translation must come first because the reference is created for the translated UID;
            // for a JSR portlet this call has already created an extra reference for the portlet
            // type.
            reUID = translateRepositoryElementUID(rt, reUID, sourceUID, targetUID);
            createRepositoryElementReference(rt, reUID, sourceUID, targetUID);
            //if undo is needed, create the undo operation
            if(UndoOperationManager.isUndoNeeded())
            {
                LOG.debug("UNDO NEEDED: TRUE");
                // Final copies let the anonymous undo class capture the values; the site UID is
                // kept rather than the Site, so the site is looked up again when undo runs.
                final String finalReUID = reUID;
                final String siteUID = ((MasterMenuImporter)getMasterImporter()).getSiteUID();
                UndoOperationManager.addUndo(new UndoOperation() {
                    public void undo() {
                        LOG.debug("UNDO OPERATION STARTING");
                    	/*
                    	 * Get a complete list of RERs for the site
                    	 * then delete the ones which point to this element and whose element no longer resolves
                    	 */
                    	try
                        {
							Site site = SiteManager.getInstance().getSite(siteUID);
							Repository siteMainRepository = site.getMainRepository();
							// Collects the site's inbound and outbound references into one set; if
							// loading fails partway, undo goes on with whatever was added before
							// the failure.
							Collection rers = new HashSet();
							try{
								rers.addAll(siteMainRepository.getInboundSharedElements());
								rers.addAll(siteMainRepository.getOutboundSharedElements());
							}catch( CannotLoadRepositoryElementReferenceException cleree ){}
							Collection deleteRers = new HashSet();
							Iterator itr = rers.iterator();
							while(itr.hasNext())
							{
								RepositoryElementReference rer = (RepositoryElementReference)itr.next();
								// Compares against the translated UID, so for a portal bean undo
								// looks for references to its portlet, not to the bean.
								if(rer.getRepositoryElementUID().equals(finalReUID))
								{
									try
	                                {
										// The lookup only tests whether the element still exists:
										// a reference is marked for deletion only when this
										// throws, so references to elements that still resolve are
										// kept.
										UIDRegistry.getInstance().getObjectFromUID(finalReUID);
	                                }
	                                catch (UIDException ex)
	                                {
	                                	//we can delete this rer
	                                    deleteRers.add(rer);
	                                }
								}
							}
							// All marked references are deleted together through a reflective call
							// to RepositoryManager's deleteRepositoryElements; any exception from
							// that call is logged.
							if(deleteRers.size() > 0)
							{
								try
	                            {
									Method deleteRERMethod = RepositoryManager.class.getDeclaredMethod("deleteRepositoryElements", new Class[] {Collection.class});
	                                deleteRERMethod.setAccessible(true);
	                                deleteRERMethod.invoke(RepositoryManager.getInstance(), new Object[] { deleteRers });
	                            }
	                            catch (Exception e)
	                            {
	                            	LOG.error(e);
	                            	if(e instanceof CannotDeleteRepositoryElementReferenceException)
	                            	{
	                            		throw (CannotDeleteRepositoryElementReferenceException)e;
	                            	}
	                            }
							}
                        }
                        catch (UIDException uidEx)
                        {
                        	//the site or its repository could not be resolved,
                        	//so there is nothing to undo
                        }
                        catch (CannotDeleteRepositoryElementReferenceException cderee)
                        {
                        	//this reference cannot be deleted; skip it
                        }
                    }
                });
            }
        }
        catch (UIDException ex)
        {
            // Chooses between logging the whole exception and logging only its message, depending
            // on whether level 5 logging is on.
            if (LOG.willLogAtLevel(5) )
            {
                LOG.info("Could not find repository element UID \"" + reUID + "\", RER will no tbe created", ex);
            }
            else
            {
                LOG.info("Could not find repository element UID \"" + reUID + "\", RER will not be created.  Cause: " + ex.getMessage());
            }
        }
        catch (PortletException ex)
        {
            LOG.error("Portlet-related problem with UID \"" + reUID + "\"", ex);
        }
    }

    /**
     * Resolves the element UID and returns the UID the reference should target: a PortalBean gives
     * the UID of its portlet, a PortalBeanDescriptor gives the UID of its portlet type, and
     * anything else keeps the given UID. An unregistered UID throws UIDException to the caller.
     */
    private String translateRepositoryElementUID(RepositoryTransaction rt, String reUID, String sourceUID, String targetUID) throws PortletException, UIDException
    {
        String result = reUID;
        UniquelyIdentifiable element = UIDRegistry.getInstance().getObjectFromUID(reUID);
        LOG.debug("trying to create RER for " + element);

        if (element instanceof PortalBean)
        {
            result = PortalBeanRegistry.getInstance().getPortletFromPortalBean((PortalBean) element).getUID();
        }
        else if (element instanceof PortalBeanDescriptor)
        {
            result = PortalBeanTypeRegistry.getInstance().getPortletTypeFromPortalBeanType((PortalBeanDescriptor) element).getUID();
        }
        else if (element instanceof Portlet)
        {
            // For a JSR portlet, also create a reference for its portlet type
            Portlet portlet = (Portlet) element;
            // For a portlet served by the JSR provider (checked by identity), a second reference
            // with the same source and target is created for its portlet type. The portlet's own
            // UID is returned unchanged, so the caller adds the portlet reference; a JSR portlet
            // therefore yields two references.
            if (portlet.getPortletServiceProvider() == JsrPortletManager.PROVIDER)
            {
                createRepositoryElementReference(rt, portlet.getPortletType().getUID(), sourceUID, targetUID);
            }
        }
        return result;
    }
    
    /**
     * Calls RepositoryManager's createRepositoryElementReference(transaction, element, source,
     * target) by reflection with setAccessible, so the reference joins the caller's uncommitted
     * transaction. Success and failure are both recorded on the import logger under the label
     * "element: source -> target". Any exception, including a missing method, is logged as a
     * failure and not rethrown, so the caller cannot tell that creation failed.
     */
    private void createRepositoryElementReference(RepositoryTransaction rt, String reUID, String sourceUID, String targetUID)
    {
        LOG.debug("creating rer - " + reUID + " " + sourceUID + " " + targetUID);
        try
        {
            // Create the repository element reference
            Method createRERMethod = RepositoryManager.class.getDeclaredMethod("createRepositoryElementReference", new Class[]
            { RepositoryTransaction.class, String.class, String.class, String.class });
            createRERMethod.setAccessible(true);
            createRERMethod.invoke(RepositoryManager.getInstance(), new Object[]
            { rt, reUID, sourceUID, targetUID });
            getLogger().logSuccess("Repository Elements", reUID + ": " + sourceUID + " -> " + targetUID, new FormattableString(reUID + ": " + sourceUID + " -> " + targetUID, Locale.US));
            LOG.debug("created");
        }
        catch (Exception ex)
        {
            getLogger().logFailure(ex, "Repository Elements", reUID + ": " + sourceUID + " -> " + targetUID, new FormattableString(reUID + ": " + sourceUID + " -> " + targetUID, Locale.US), new FormattableString("RER not created due to exception", Locale.US));
            LOG.warning("RER " + reUID + " not created due to exception. Skipping.");
        }
    }
}
