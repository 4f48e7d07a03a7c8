// Stand-in for Vignette Portal's metrics map parser (not the product): which namespaces/attributes a report renders and their XML names.
// Map format: <metrics-map><namespace name="N" xml-tag="T" renderable="true"><attribute name="A" xml-attribute="X" renderable="true"/></namespace></metrics-map>
package com.epicentric.metrics.agent;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.epicentric.common.internal.DoubleMap;

class MetricsMapper {
	private Map tempNamespaceXMLRenderable = new HashMap();
	private DoubleMap tempAttributeXMLRenderable = new DoubleMap();
	private Map tempNamespace2XML = new HashMap();
	private DoubleMap tempAttribute2XML = new DoubleMap();

	synchronized void parse(Element root) {
		Map namespaceRenderable = new HashMap();
		DoubleMap attributeRenderable = new DoubleMap();
		Map namespace2XML = new HashMap();
		DoubleMap attribute2XML = new DoubleMap();
		NodeList namespaces = root.getElementsByTagName("namespace");
		for (int i = 0; i < namespaces.getLength(); i++) {
			Element ns = (Element) namespaces.item(i);
			String name = ns.getAttribute("name");
			namespaceRenderable.put(name, Boolean.valueOf(!"false".equals(ns.getAttribute("renderable"))));
			namespace2XML.put(name, ns.hasAttribute("xml-tag") ? ns.getAttribute("xml-tag") : name);
			NodeList attributes = ns.getElementsByTagName("attribute");
			for (int j = 0; j < attributes.getLength(); j++) {
				Element att = (Element) attributes.item(j);
				String attName = att.getAttribute("name");
				attributeRenderable.put(name, attName, Boolean.valueOf(!"false".equals(att.getAttribute("renderable"))));
				attribute2XML.put(name, attName, att.hasAttribute("xml-attribute") ? att.getAttribute("xml-attribute") : attName);
			}
		}
		tempNamespaceXMLRenderable = namespaceRenderable;
		tempAttributeXMLRenderable = attributeRenderable;
		tempNamespace2XML = namespace2XML;
		tempAttribute2XML = attribute2XML;
	}
}
