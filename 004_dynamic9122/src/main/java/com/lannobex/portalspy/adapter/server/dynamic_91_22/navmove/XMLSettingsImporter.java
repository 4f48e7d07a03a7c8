/*
 * Imports a "preferences" XML node into the portal's default settings store. importObject copies
 * the node into a new DOM document and reads every Settings object from it through
 * XMLSettingsSource. It rebinds each one to the default source and sink, saves it, registers its
 * UID and adds it to the base class's imported-objects collection. When a settings object with the
 * same UID already exists and undo is needed, a SettingsUndoOperation first exports that object to
 * XML; its undo feeds that XML back through importObject. A save failure is logged and the loop
 * moves on; only failing to read the settings list aborts the import.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.navmove;

import com.epicentric.deployment.ImportException;
import com.epicentric.deployment.XMLImporterBase;
import com.epicentric.deployment.XMLMasterExporter;
import com.epicentric.deployment.XMLMasterImporter;
import com.epicentric.dom.DOMUtils;
import com.epicentric.i18n.format.FormattableString;
import com.epicentric.settings.Settings;
import com.epicentric.settings.SettingsException;
import com.epicentric.settings.SettingsManager;
import com.epicentric.settings.SettingsSink;
import com.epicentric.settings.SettingsSource;
import com.epicentric.settings.SettingsUtils;
import com.epicentric.settings.XMLSettingsExporter;
import com.epicentric.settings.XMLSettingsSource;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.log.LogWrapper;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLSettingsImporter extends XMLImporterBase
{
	/**
	 * Takes its XML snapshot in the constructor, which importObject calls before the new settings
	 * are saved, so undo restores the values that were present before the import.
	 */
	class SettingsUndoOperation implements UndoOperation
    {
		private Node node;
		public void undo() throws UndoFailedException
        {
        	try
        	{
        		// Undo re-imports the saved snapshot through the enclosing importer, and an
        		// ImportException becomes an UndoFailedException.
        		importObject(node);
        	}
        	catch(ImportException ex){ throw new UndoFailedException(ex); }
        }

        public SettingsUndoOperation(Settings setting, String siteUID)
        {
        	// A master exporter on a new document, holding only this settings exporter, so getNode
        	// returns the XML for just this one settings object.
        	XMLMasterExporter masterExporter = new XMLMasterExporter(DOMUtils.createDocument(), 1, 1, "gold", 6, siteUID );
        	final XMLSettingsExporter settingsExporter = new XMLSettingsExporter(masterExporter);
        	masterExporter.add(settingsExporter);
        	masterExporter.exportObject( setting );
        	node = settingsExporter.getNode();
        }
    }

	private static final LogWrapper LOG = new LogWrapper(XMLSettingsImporter.class);
	
	public XMLSettingsImporter(XMLMasterImporter masterImporter)
	{
		super(masterImporter);
	}
	
	public Collection getResponsibilities() 
	{
		return Collections.singleton("preferences");
	}
	
	public Collection getDependencies() 
	{
		// Has no prerequisite importers.
		return Collections.EMPTY_LIST;
	}
	
	public void importObject(Node allSettings) throws ImportException
	{ 
		// Nodes with any other name are ignored.
		if(!"preferences".equals(allSettings.getNodeName()) )
			return;
		
		//make a source from this node
		Document doc = DOMUtils.createDocument();
		// A deep copy into the new document, made the root element, so XMLSettingsSource reads a
		// document whose root is the preferences element.
		Node movedNode = doc.importNode(allSettings, true);
		doc.appendChild(movedNode);

		XMLSettingsSource xmlSource = new XMLSettingsSource(doc);
		
		//the target is the default source and sink
		SettingsSource sqlSource = SettingsManager.getInstance().getDefaultSource();
		SettingsSink sqlSink = SettingsManager.getInstance().getDefaultSink();
		
		//perform the data migration
		getLogger().log(1, "Settings", "preferences", new FormattableString("preferences", Locale.US), new FormattableString("Starting ...", Locale.US));
					
		Collection settingsList = Collections.EMPTY_LIST;
		try
		{
			settingsList = xmlSource.getAllSettings();
		}
		catch(SettingsException ex)
		{
			// A read failure aborts before any setting is saved.
			throw new ImportException("Unable to import any settings");
		}
		
		Iterator settingsIterator = settingsList.iterator();
		while( settingsIterator.hasNext() )
		{
			Settings settings = (Settings)settingsIterator.next();
			//get the existing settings for this uid if there are any
			//there will be none on brand-new sites presumably
			//an undo operation will be registered whenever there exists
			//something to be replaced
			Settings oldSettings = SettingsUtils.EMPTY_SETTINGS;
			try
			{
				// If no object is registered under this UID, UIDException is thrown and caught
				// below, so no undo is registered for brand-new settings.
				oldSettings = (Settings)UIDRegistry.getInstance().getObjectFromUID(settings.getUID());
				//register an undo operation restoring the existing settings
				if(UndoOperationManager.isUndoNeeded())
				{
					UndoOperationManager.addUndo(new SettingsUndoOperation(oldSettings,((MasterMenuImporter)getMasterImporter()).getSiteUID()));
				}
			}
			catch(UIDException ex){ /* that's ok, it doesn't exist */ }
			
			// Rebinding makes save() write to the default sink instead of the XML source the
			// settings were read from.
			settings.setSource(sqlSource);
			settings.setSink(sqlSink);
			try
			{
				settings.save();
				// If registering the UID throws, the save has already happened, but no success is
				// logged and the object is not added to the imported objects.
				UIDRegistry.getInstance().registerUID(settings);
				getLogger().logSuccess("Settings", settings.getUID(), new FormattableString(settings.getUID(), Locale.US));
				getImportedObjects().add(settings);
			}
			catch(SettingsException settingsEx)
			{
				getLogger().logFailure(settingsEx, "Settings", settings.getUID(), new FormattableString(settings.getUID(), Locale.US ), new FormattableString(settingsEx.getMessage(), Locale.US ));
			}
			catch(UIDException uidEx)
			{
			}
		}
	}

	/**
	 * Returns the base class collection, reached by reflection; if that fails, a new empty set is
	 * returned on every call, so anything added to it is lost.
	 */
	public Collection getImportedObjects()
	{
		Collection retval = new HashSet();
		try
		{
			Method superClassMethod = XMLImporterBase.class.getDeclaredMethod("getImportedObjects");
			superClassMethod.setAccessible(true);
			retval = (Collection)superClassMethod.invoke(this);
		}
		catch(Exception e){}
		
		return retval;
	}
}
