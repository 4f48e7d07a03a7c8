package com.lannobex.portalspy.tree;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Manages a repository of TreeTypes. Allows lookup by
 * key.
 */
public class TreeTypes {

    /** The root element */
    private static final String ROOT_ELEMENT = "types";
    /** The ID attribute */
    private static final String ID_ATTRIBUTE = "id";
    /** The label attribute */
    private static final String LABEL_ATTRIBUTE = "label";
    /** The small icon attribute */
    private static final String ICON_SM_ATTRIBUTE = "icon_sm";
    /** The large icon attribute */
    private static final String ICON_LG_ATTRIBUTE = "icon_lg";
    private static final String ICON_CLOSED_ATTRIBUTE = "icon_closed";
    /** The icon base dir attribute */
    private static final String ICONBASE_ATTRIBUTE = "iconbase";
    private static final String EXTENSIONS_ATTRIBUTE = "extensions";
    private static final Log LOG = LogFactory.getLog(TreeTypes.class);
    /** The singleton */
	private static final TreeTypes instance = new TreeTypes();
	/** The map of types */
	private Map<String, TreeType> types = new HashMap<String, TreeType>();
    private Map<String, String> extensions = new HashMap<String, String>();
    
	/**
	 * Private Constructor
	 */
	private TreeTypes() {
        class TypesHandler extends DefaultHandler {
            private String iconBase = "";
            
            /** {@inheritDoc} */
            public void startElement(String namespaceURI,
                    String lName, // local name
                    String qName, // qualified name
                    Attributes attrs)
                throws SAXException {                

                if("type".equals(qName)) {
                    String id = attrs.getValue(ID_ATTRIBUTE);
                    String label = attrs.getValue(LABEL_ATTRIBUTE);
                    // Each icon path is prefixed with the root element's iconbase, so iconbase
                    // "icons/" and icon_sm "dir.gif" give "icons/dir.gif". The root element always
                    // starts before its type elements.
                    String smallIconPath = (attrs.getValue(ICON_SM_ATTRIBUTE) != null) ? iconBase + attrs.getValue(ICON_SM_ATTRIBUTE) : null;
                    String largeIconPath = (attrs.getValue(ICON_LG_ATTRIBUTE) != null) ? iconBase + attrs.getValue(ICON_LG_ATTRIBUTE) : null;
                    String closedIconPath = (attrs.getValue(ICON_CLOSED_ATTRIBUTE) != null) ? iconBase + attrs.getValue(ICON_CLOSED_ATTRIBUTE) : null;
                    // A later type with the same id replaces the earlier one.
                    TreeTypes.this.types.put(id, new TreeType(label, smallIconPath, largeIconPath, closedIconPath, id));
                    if (attrs.getValue(EXTENSIONS_ATTRIBUTE) != null) {
                        String extList = attrs.getValue(EXTENSIONS_ATTRIBUTE);
                        // The list is split on commas only, with no trimming, so "xml, xsl" stores
                        // " xsl". When two types list the same extension, the later one wins, and
                        // lookups are case-sensitive.
                        StringTokenizer st = new StringTokenizer(extList, ",");
                        while (st.hasMoreTokens()) {
                            TreeTypes.this.extensions.put(st.nextToken(), id);
                        }
                    } 
                }
                else if(ROOT_ELEMENT.equals(qName)) {
                    iconBase = attrs.getValue(ICONBASE_ATTRIBUTE);
                }
            }
        }
        
		DefaultHandler handler = new TypesHandler();
    	
		SAXParserFactory factory = SAXParserFactory.newInstance(); 

		try {
			SAXParser saxParser = factory.newSAXParser();
			String xmlFile = "com/lannobex/portalspy/milalix/gui/types.xml";
			// Any failure here, such as a missing resource or a parse error, is logged. The
			// registry keeps whatever entries were read before the failure, and unknown keys then
			// return null.
			InputStream tabsFile = TreeTypes.class.getClassLoader().getResourceAsStream(xmlFile);
            saxParser.parse(tabsFile, handler);
		}
		catch(Throwable t) {
			LOG.error(t);
		}
	}
		
	/**
	 * Returns the label associated with the key.
	 * Returns <code>null</code> if no match is found for
	 * the key.
	 * @param key The key used to lookup the types
	 * @return String The label for the key, or <code>null</code>.
	 */
	public String getLabel(String key) {
		TreeType type = types.get(key);
		return (type != null) ? type.getLabel() : null;
	}

	/**
	 * Returns the small icon associated with the key.
	 * Returns <code>null</code> if no match is found for
	 * the key.
	 * @param key The key used to lookup the types
	 * @return ImageIcon The small icon, or <code>null</code>
	 */
	public ImageIcon getSmallIcon(String key) {
		TreeType type = types.get(key);
		return (type != null) ? type.getSmallIcon() : null;
	}

	/**
	 * Returns the large icon associated with the key.
	 * Returns <code>null</code> if no match is found for
	 * the key.
	 * @param key The key used to lookup the types
	 * @return ImageIcon The large icon, or <code>null</code>
	 */
	public ImageIcon getLargeIcon(String key) {
		TreeType type = types.get(key);
		return (type != null) ? type.getLargeIcon() : null;
	}

	/**
	 * Returns the closed icon associated with the key.
	 * Returns <code>null</code> if no match is found for
	 * the key.
	 * @param key The key used to lookup the types
	 * @return ImageIcon The closed icon, or <code>null</code>
	 */
    public ImageIcon getClosedIcon(String key) {
        TreeType type = types.get(key);
        return (type != null) ? type.getClosedIcon() : null;
    }
    
    /**
     * Gets the key from the extension.
     * If the extension is unknown, returns "textfile" or "file",
     * depending on whether the file is text-based or binary.
     * 
     * @param extension The extension to get the type from
     * @param isTextFile Whether the file is text
     * @return String
     */
    public String getKeyFromExtension(String extension, boolean isTextFile) {
        String retval = extensions.get(extension);
        if (retval == null) {
            // Unknown extensions fall back to the generic text or binary key.
            retval = (isTextFile) ? "textfile" : "file";
        }
        return retval;
    }

    /**
     * Gets the key from a file's name, when the name is listed whole among a
     * type's extensions (as Ant's build.xml), else from its extension.
     *
     * @param name The file name
     * @param extension The extension to get the type from
     * @param isTextFile Whether the file is text
     * @return String
     */
    public String getKeyFromName(String name, String extension, boolean isTextFile) {
        // A whole file name listed as an extension takes precedence, so "build.xml" wins over the
        // key for "xml".
        String retval = extensions.get(name);
        return (retval != null) ? retval : getKeyFromExtension(extension, isTextFile);
    }
    
	/**
	 * Gets the singleton
	 * @return TreeTypes
	 */
	public static TreeTypes getInstance() {
		return instance;
	}
	
}
