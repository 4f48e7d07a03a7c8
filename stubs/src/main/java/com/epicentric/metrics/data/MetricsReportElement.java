// Stand-in for Vignette Portal's com.epicentric.metrics.data.MetricsReportElement (not the product): one node of a metrics report, with key and value attributes.
package com.epicentric.metrics.data;

import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;

public class MetricsReportElement {
	private final String nameSpace;
	private final List<Attribute> keys = new ArrayList<Attribute>();
	private final List<Attribute> attributes = new ArrayList<Attribute>();
	private final List<MetricsReportElement> children = new ArrayList<MetricsReportElement>();

	public MetricsReportElement(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	/** Adds a key attribute (identifies the element; also listed among the attributes). */
	public void addKey(String name, Object value) {
		Attribute key = new Attribute(name, value);
		keys.add(key);
		attributes.add(key);
	}

	public List getKeys() {
		return keys;
	}

	public synchronized void setAttribute(String name, Object value) {
		for (int i = 0; i < attributes.size(); i++) {
			if (attributes.get(i).getName().equals(name)) {
				attributes.set(i, new Attribute(name, value));
				return;
			}
		}
		attributes.add(new Attribute(name, value));
	}

	public synchronized Object getAttribute(String name) {
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute.getValue();
			}
		}
		return null;
	}

	public List getAttributes() {
		return attributes;
	}

	public void addChild(MetricsReportElement child) {
		children.add(child);
	}

	public List getAllChildren() {
		return children;
	}

	/** The children of one namespace. */
	public List getChildren(String childNameSpace) {
		List<MetricsReportElement> list = new ArrayList<MetricsReportElement>();
		for (MetricsReportElement child : children) {
			if (child.getNameSpace().equals(childNameSpace)) {
				list.add(child);
			}
		}
		return list;
	}

	String toXML(String indent) {
		StringBuilder sb = new StringBuilder(indent).append('<').append(nameSpace);
		for (Attribute attribute : attributes) {
			sb.append(' ').append(attribute.getName()).append("=\"").append(attribute.getValue()).append('"');
		}
		if (children.isEmpty()) {
			return sb.append("/>\n").toString();
		}
		sb.append(">\n");
		for (MetricsReportElement child : children) {
			sb.append(child.toXML(indent + " "));
		}
		return sb.append(indent).append("</").append(nameSpace).append(">\n").toString();
	}
}
