/*
 * Wraps a parsed component.xml and exposes its root element's attributes as typed getters. Parsing
 * happens once in the constructor with external entities and external DTD loading disabled. Any
 * parse error is logged and replaced by an empty component root, so the getters return null
 * instead of throwing. The passed stream is closed whatever the outcome.
 */
package com.lannobex.portalspy.car;

import com.lannobex.portalspy.adapter.shared.static015.FileInfo;
import com.lannobex.portalspy.framework.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * CarDescriptor is a wrapper around a car's component.xml file and is used
 * when reading car contents.
 */
@SuppressWarnings("serial")
public class CarDescriptor implements Serializable {
    
	public static final String COMPONENTXML = "component.xml";
    private static final transient Log LOG = LogFactory.getLog(CarDescriptor.class);
    private static final long serialVersionUID = 1L;

	private FileInfo fileInfo;
    private Document componentXML;
    /**
     * Transient, so after deserialization getXML rebuilds it from the document.
     */
    private transient String componentXMLString;

	public CarDescriptor(InputStream fileStream, LocalFileInfo fileInfo) {
		try {
			SAXBuilder builder = new SAXBuilder();
			// keep external entities and DTDs out of the parse
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The stream is consumed here and closed in finally, whether or not parsing succeeds.
			componentXML = builder.build(fileStream);
		} catch (Exception e) {
			LOG.error(e);
			// With this fallback root, every attribute getter below returns null.
			componentXML = new Document(new Element("component"));
		} finally {
			try {
				fileStream.close();
			} catch (IOException ioe) {
				LOG.error(ioe);
			}
		}
		this.fileInfo = fileInfo;
    }

	/**
	 * Returns the local file representation of the component.xml file.
	 * @return the file representation of this component.xml file
	 */
	public FileInfo getFileInfo() {
		return fileInfo;
	}

	/**
	 * Returns the xml of this car descriptor as a string.
	 * @return the xml of this car descriptor as a string
	 */
	public String getXML() {
        if (componentXMLString == null) {
            // Built lazily on first request and cached for later calls.
            componentXMLString = StringUtils.prettifyXML(componentXML);
        }
        return componentXMLString;
    }

    public String getTitle() {
        // Each getter reads one attribute of the root element and returns null when that attribute
        // is absent.
        return componentXML.getRootElement().getAttributeValue("title");
    }

    public String getUID() {
        return componentXML.getRootElement().getAttributeValue("component-id");
    }

    public String getType() {
        return componentXML.getRootElement().getAttributeValue("component-type");
    }

    public String getDescription() {
        return componentXML.getRootElement().getAttributeValue("description");
    }

    public String getPortalVersion() {
        return componentXML.getRootElement().getAttributeValue("epi-version") ;
    }
    
    public String getPortalBuild() {
        return componentXML.getRootElement().getAttributeValue("epi-build");
    }
    
    public String getVersion() {
        // Joins the major and minor attributes, for example 3 and 1 give "3.1". A missing
        // attribute shows as "null" in the result.
        return componentXML.getRootElement().getAttributeValue("major-version") + "." + componentXML.getRootElement().getAttributeValue("minor-version");
    }

    public String getBuild() {
        return componentXML.getRootElement().getAttributeValue("build");
    }

    @Override
    public String toString() {
        // Used for logging; null attributes show as the text "null".
        StringBuffer buf = new StringBuffer();
        buf.append("\nuid: ").append(getUID()).append("\n");
        buf.append("title: ").append(getTitle()).append("\n");
        buf.append("desc: ").append(getDescription()).append("\n");
        buf.append("type: ").append(getType()).append("\n");
        buf.append("version: ").append(getVersion()).append("\n");
        buf.append("build: ").append(getBuild()).append("\n");
        buf.append("portal version: ").append(getPortalVersion()).append("\n");
        buf.append("portal build: ").append(getPortalBuild());
        return buf.toString();
    }
}
