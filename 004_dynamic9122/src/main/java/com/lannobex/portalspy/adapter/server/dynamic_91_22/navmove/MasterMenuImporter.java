/*
 * Imports a deployment document by running its child importers in dependency order. add() keys
 * each responsibility, an element name, in the dependencies map and sums the dependency counts of
 * the importers that handle it. Each pass imports every element whose counter is zero, lowers the
 * counters of importers that depended on it, and removes it. importObject repeats passes until the
 * map is empty or a pass removes nothing, and then throws. The deployment logger is a new instance
 * whose pass value is copied from the default logger.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.deployment.DeploymentLogger;
import com.epicentric.deployment.ImportException;
import com.epicentric.deployment.XMLImporter;
import com.epicentric.deployment.XMLMasterImporter;
import com.epicentric.dom.DOMUtils;
import com.vignette.portal.log.LogWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MasterMenuImporter extends XMLMasterImporter {
    private static final LogWrapper LOG = new LogWrapper(MasterMenuImporter.class);

    private String siteUID;
    private DeploymentLogger logger;
    private Collection importers = new HashSet();
    private HashMap dependencies = new HashMap();

    public MasterMenuImporter() {
        this(null);
    }

    public MasterMenuImporter(String siteUID) {
        super();
        this.siteUID = siteUID;

        // setPass and getPass are non-public, so reflection copies the default logger's pass into
        // this logger. On failure the error is logged and the new logger keeps its own pass.
        this.logger = new DeploymentLogger("XMLMasterImporter");
        try {
            Method passSet = DeploymentLogger.class.getDeclaredMethod("setPass", Integer.TYPE);
            passSet.setAccessible(true);
            Method passGet = DeploymentLogger.class.getDeclaredMethod("getPass");
            passGet.setAccessible(true);

            Object pass = passGet.invoke(DeploymentLogger.getDefaultLogger());
            passSet.invoke(logger, pass);
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    /**
     * Adding the same importer twice sums its dependency counts again, although the HashSet keeps
     * only one instance. Importers must be added before importObject runs.
     */
    public void add(XMLImporter importer) {
        this.importers.add(importer);
        Collection responsibilities = importer.getResponsibilities();
        Iterator i = responsibilities.iterator();
        while (i.hasNext()) {
            String responsability = (String) i.next();
            Integer count = (Integer) this.dependencies.get(responsability);
            if (count == null)
                this.dependencies.put(responsability, new Integer(importer.getDependencies().size()));
            else
                this.dependencies.put(responsability, new Integer(count.intValue() + importer.getDependencies().size()));
        }
    }

    public String getSiteUID() {
        return this.siteUID;
    }

    /**
     * Concatenates the getImportedObjects result of every importer, read by reflection. An
     * importer whose call throws is logged and contributes nothing, and a missing method gives an
     * empty result.
     */
    public Collection getImportedObjects() {
        Collection result = new ArrayList();
        Method getImpObjs = null;
        try {
            getImpObjs = XMLImporter.class.getDeclaredMethod("getImportedObjects");
        } catch (NoSuchMethodException e) {
            LOG.error(e);
        }

        if (getImpObjs != null) {
            Iterator i = this.importers.iterator();
            while (i.hasNext()) {
                XMLImporter importer = (XMLImporter) i.next();
                Collection importedObjects = Collections.emptyList();
                try {
                    importedObjects = (Collection) getImpObjs.invoke(importer);
                } catch (Exception e) {
                    LOG.error(e);
                }
                if (importedObjects.size() > 0) {
                    result.addAll(importedObjects);
                }
            }
        }
        return result;
    }

    public DeploymentLogger getDeploymentLogger() {
        return this.logger;
    }

    public Collection getImporters() {
        return Collections.unmodifiableCollection(this.importers);
    }

    /**
     * Stops when the map is empty, or when a pass leaves it the same size, which means no counter
     * reached zero. oldDependenciesSize starts at Integer.MAX_VALUE so the first pass always runs.
     * For example, {page:0, menu:1}, where the menu importer depends on page, needs two passes:
     * the first imports page and drops menu to 0, and the second imports menu.
     */
    public void importObject(Node node) throws ImportException {
        int oldDependenciesSize = 2147483647;
        int passNumber = 0;
        while ((!this.dependencies.isEmpty()) && (this.dependencies.size() < oldDependenciesSize)) {
            oldDependenciesSize = this.dependencies.size();
            passNumber++;
            doPass(node);
        }
        if (!this.dependencies.isEmpty())
            throw new ImportException("Bad configuration of importers, stuck after " + passNumber + " pass(es).");
    }

    void doPass(Node node)
            throws ImportException {
        // Iterating a snapshot allows removal from the live map. It also means a counter that
        // reaches zero during this pass waits for the next pass.
        HashMap tmpDependencies = (HashMap) this.dependencies.clone();

        Iterator keys = tmpDependencies.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            int count = ((Integer) tmpDependencies.get(key)).intValue();
            if (count == 0) {
                invokeImporter(node, key);
                decrementDependencyCounter(key);
                this.dependencies.remove(key);
            }
        }
    }

    /**
     * Runs every importer responsible for key on every node with that name under node. A failing
     * node is logged and skipped rather than stopping the import.
     */
    void invokeImporter(Node node, String key)
            throws ImportException {
        NodeList nodeList = DOMUtils.getNodesByName(node, key);
        Iterator i = this.importers.iterator();
        while (i.hasNext()) {
            XMLImporter importer = (XMLImporter) i.next();

            if (importer.getResponsibilities().contains(key)) {
                for (int j = 0; j < nodeList.getLength(); j++)
                    try {
                        importer.importObject(nodeList.item(j));
                    } catch (ImportException ex) {
                        LOG.error(ex.getMessage(), ex);
                    }
            }
        }
    }

    /**
     * Subtracts one from each responsibility counter of every importer that lists key as a
     * dependency. This matches add(), where each dependency contributed one to those counters.
     */
    void decrementDependencyCounter(String key)
            throws ImportException {
        Iterator i = this.importers.iterator();
        while (i.hasNext()) {
            XMLImporter importer = (XMLImporter) i.next();

            if (importer.getDependencies().contains(key)) {
                Iterator responsabilities = importer.getResponsibilities().iterator();
                while (responsabilities.hasNext()) {
                    String responsability = (String) responsabilities.next();
                    this.dependencies.put(responsability, new Integer(((Integer) this.dependencies.get(responsability)).intValue() - 1));
                }
            }
        }
    }

    /**
     * Returns a read-only view of the live counters, which shrinks as passes remove entries.
     */
    Map getDependencies() {
        return Collections.unmodifiableMap(this.dependencies);
    }
}
