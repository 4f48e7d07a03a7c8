// Stand-in for Vignette Portal's com.epicentric.dom.DOMUtils (not the product): DOM helpers over the JDK's XML parser.
package com.epicentric.dom;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMUtils {
	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder();
	}

	/** Parser and serializer failures come as IllegalArgumentException (unchecked, as the portal's callers expect). */
	public static Document createDocument() {
		try {
			return builder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document getXMLDocumentFromText(String text) {
		return getXMLDocumentFromStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static Document getXMLDocumentFromStream(InputStream in) {
		try {
			return builder().parse(in);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String saveToString(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, (node instanceof Document) ? "no" : "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Element createElement(Document doc, String name, String text) {
		Element e = doc.createElement(name);
		if (text != null) {
			e.appendChild(doc.createTextNode(text));
		}
		return e;
	}

	public static String getAttribute(Node node, String name) {
		if (node instanceof Element && ((Element) node).hasAttribute(name)) {
			return ((Element) node).getAttribute(name);
		}
		return null;
	}

	public static Node getChild(Node node, String name) {
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE && name.equals(c.getNodeName())) {
				return c;
			}
		}
		return null;
	}

	public static String getChildValue(Node node, String name) {
		Node child = getChild(node, name);
		return (child != null) ? getContents(child) : null;
	}

	public static String getContents(Node node) {
		return node.getTextContent();
	}

	public static Element getFirstChildElement(Node node) {
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) c;
			}
		}
		return null;
	}

	public static NodeList getNodesByName(Node node, String name) {
		Document doc = getOwnerDocument(node);
		return (node instanceof Element) ? ((Element) node).getElementsByTagName(name) : doc.getElementsByTagName(name);
	}

	public static Document getOwnerDocument(Node node) {
		return (node instanceof Document) ? (Document) node : node.getOwnerDocument();
	}

	public static void copyInto(Element source, Element target) {
		Document doc = target.getOwnerDocument();
		for (Node c = source.getFirstChild(); c != null; c = c.getNextSibling()) {
			target.appendChild(doc.importNode(c, true));
		}
	}
}
