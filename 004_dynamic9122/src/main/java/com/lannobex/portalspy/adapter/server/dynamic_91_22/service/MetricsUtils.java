/*
 * Renders portal metrics reports as XML, filtering and renaming namespaces and attributes through
 * lookup tables taken from the portal's metrics mapper. initializeMetrics parses the metrics map
 * file through the mapper's private parse method, copies four of the mapper's internal tables into
 * the static fields, and then sets metricsInitialized. Until that flag is set, toXML falls back to
 * the report's own XML and every lookup helper returns its default. Once it is set, the public
 * toXML walks the top-level elements, and the private overload recurses into each element's
 * children, so data flows report, element, attributes, child elements.
 */
package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import com.epicentric.common.Installation;
import com.epicentric.common.Props;
import com.epicentric.common.StringUtils;
import com.epicentric.common.internal.DoubleMap;
import com.epicentric.dom.DOMUtils;
import com.epicentric.metrics.MetricsConstants;
import com.epicentric.metrics.agent.MetricsDataUtil;
import com.epicentric.metrics.data.MetricsReport;
import com.epicentric.metrics.data.MetricsReportElement;
import com.lannobex.portalspy.adapter.shared.static015.FileUtils;
import com.lannobex.portalspy.adapter.shared.static015.VersionInfo;
import com.vignette.portal.log.LogWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetricsUtils {

   private final static LogWrapper LOG = new LogWrapper(MetricsUtils.class);

   // namespace XML renderable
   private static Map namespaceXMLRenderable = null;
   // attribute XML renderable
   private static DoubleMap attributeXMLRenderable = null;
   // attribute 2 XML
   private static DoubleMap attribute2XML = null;
   // namespace 2 XML
   private static Map namespace2XML = null;

   /**
    * The static tables are read only while this is true, and it is assigned last, so an exception
    * partway through initializeMetrics leaves rendering on the fallback path.
    */
   private static boolean metricsInitialized = false;

   public static String toXML(MetricsReport report) {
      String xml = "";

      if (metricsInitialized) {

         StringBuffer sb = new StringBuffer();
         Iterator it = report.iterator();
         while (it.hasNext()) {
            MetricsReportElement element = (MetricsReportElement) it.next();
            // A newline follows every top-level element, even one that rendered as an empty
            // string, so skipped elements still leave blank lines.
            sb.append(toXML(element) + "\n");
         }
         xml = sb.toString();
      }
      else {
         // This fallback is used until initializeMetrics has completed.
         xml = report.toXML(" ");
      }

      return xml;
   }

   /**
    * Returns an empty string for a blank or non-renderable namespace, which drops that element's
    * whole subtree as well.
    */
   private static String toXML(final MetricsReportElement reportEl) {
      String xml = "";
      if (metricsInitialized) {

         final String nameSpace = reportEl.getNameSpace();
         final String whiteSpace = " ";

         if (StringUtils.isEmptyIgnoreWhitespace(nameSpace)) {
            // invalid namespace.
            return xml;
         }

         StringBuffer sb = new StringBuffer();

         // if this namespace isn't renderable, just exit
         if (!isNameSpaceXMLRenderable(nameSpace)) {
            return xml;
         }

         final String tagname = getXMLTagFromNameSpace(nameSpace);
         StringBuffer atts = new StringBuffer();

         Iterator it = reportEl.getAttributes().iterator();

         while (it.hasNext()) {
            Attribute attribute = (Attribute) it.next();
            String attribName = attribute.getName();

            // Attributes the map does not mark renderable are skipped, and so are null values
            // below.
            if (!isAttributeXMLRenderable(nameSpace, attribName)) {
               continue;
            }
            String xmlAttrib = getXMLAttributeFromAttribute(nameSpace, attribName);

            Object obj = attribute.getValue();

            if (obj == null) continue;

            String attribValue;
            // Dates use the portal's metrics formatter and are not escaped, while all other values
            // go through encodeXMLText before being placed inside the quoted attribute.
            if (obj instanceof Date) {
               attribValue = MetricsConstants.DATE_FORMATTER.format(obj);
            }
            else {
               attribValue = StringUtils.encodeXMLText(obj.toString());
            }

            atts.append(" " + xmlAttrib + "=\"" + attribValue + "\"");
         }

         // An element with children always gets open and close tags, even with no attributes. Each
         // child line starts with the same single space, so the indentation does not show nesting
         // depth.
         if (reportEl.getAllChildren().size() > 0) {
            sb.append(whiteSpace + "<" + tagname).append(atts.toString()).append(">\n");
            Iterator it1 = reportEl.getAllChildren().iterator();
            while (it1.hasNext()) {
               MetricsReportElement element = (MetricsReportElement) it1.next();
               sb.append(toXML(element));
            }
            sb.append(whiteSpace + "</" + tagname + ">\n");
            xml = sb.toString();
         }
         else {
            // skip epi:portlet tags whose attributes take up 46 characters or fewer
            if (atts.length() != 0 && !("epi:portlet".equals(tagname) && atts.length() <= 46 ))
            {
               // A childless element is written as self-closing only if it has at least one
               // attribute. An epi:portlet element also needs more than 46 characters of attribute
               // text, so one whose only attribute is a="1" (6 characters) yields an empty string.
               sb.append(whiteSpace + "<" + tagname).append(atts.toString()).append("/>\n");
               xml = sb.toString();
            }
      }

      }
      return xml;
   }


   private static boolean isNameSpaceXMLRenderable(String nameSpace) {
      boolean renderable = false;
      if (metricsInitialized) {
         // A namespace missing from the table counts as not renderable.
         Boolean flag = (Boolean) namespaceXMLRenderable.get(nameSpace);
         if (flag != null) {
            renderable = flag.booleanValue();
         }
      }
      return renderable;
   }

   /**
    * Return true if this is a renderable XML attribute
    *
    * @param nameSpace
    * @param attrib
    * @return <code>true</code> if this is a renderable XML attribute
    */
   private static boolean isAttributeXMLRenderable(String nameSpace,
                                                   String attrib)
   {
      boolean renderable = false;

      if (metricsInitialized) {
         // The lookup is keyed on the namespace and attribute pair, and a missing pair counts as
         // not renderable.
         Boolean flag = (Boolean) attributeXMLRenderable.get(nameSpace, attrib);
         if (flag != null) {
            renderable = flag.booleanValue();
         }
      }
      return renderable;
   }

   /**
    * Get the XML tag given a namespace
    *
    * @param nameSpace
    * @return a <code>String</code> representing the tag for a given namespace.
    */
   private static String getXMLTagFromNameSpace(String nameSpace) {
      String retval = nameSpace;

      if (metricsInitialized) {
         // After initialization, the tag comes from the mapper's table. The namespace itself is
         // returned only before then.
         retval = (String) namespace2XML.get(nameSpace);
      }
      return retval;
   }

   /**
    * Get the attribute string from a given namespace and attribute.  This allows for
    * a different string to represent that actual attribute
    *
    * @param nameSpace
    * @param attrib
    * @return the XML attribute based on the namespace and its attribute
    */
   private static String getXMLAttributeFromAttribute(String nameSpace,
                                                      String attrib)
   {
      String retval = attrib;

      if (metricsInitialized) {
         // After initialization, the name comes from the mapper's table keyed on the namespace and
         // attribute. The raw attribute name is returned only before then.
         retval = (String) attribute2XML.get(nameSpace, attrib);
      }
      return retval;
   }


   /**
    * Loads the metrics map through the portal's metrics mapper and
    * picks up its internal lookup tables via reflection.
    *
    * @throws Exception if something goes wrong
    */
   static void initializeMetrics() throws Exception {
      VersionInfo.numericPortalVersion(Installation.getVersionOnly());
      LOG.debug("Initializing metrics report generator.");

      String vaphome = Props.getProperty("com.vignette.portal.installdir.path");
      // Reads vignette_metrics_map.xml from the system folder under the portal install path
      // property.
      String mapXML = FileUtils.textFileToString(vaphome + "/system/" + "vignette_metrics_map.xml");

      Document doc = DOMUtils.getXMLDocumentFromText(mapXML);
      Element docElement = doc.getDocumentElement();

      // The mapper is a private field of the MetricsDataUtil singleton. Its declared type is used
      // to look up parse and the four table fields, so a name that does not match throws
      // NoSuchFieldException or NoSuchMethodException out of this method.
      Field metricsMapperField = MetricsDataUtil.class.getDeclaredField("mapper");
      metricsMapperField.setAccessible(true);
      Class metricsMapperClass = metricsMapperField.getType();
      Object metricsMapper = metricsMapperField.get(MetricsDataUtil.getInstance());
      Method parseMetricsMap = metricsMapperClass.getDeclaredMethod("parse", new Class[]{Element.class});
      parseMetricsMap.setAccessible(true);
      // parse has to run before the table fields are read, because the tables copied below are
      // read from the mapper only after it has loaded this map document.
      parseMetricsMap.invoke(metricsMapper, new Object[]{docElement});

      Field namespaceRenderableField = metricsMapperClass.getDeclaredField("tempNamespaceXMLRenderable");
      namespaceRenderableField.setAccessible(true);
      namespaceXMLRenderable = (Map) namespaceRenderableField.get(metricsMapper);

      Field attributeRenderableField = metricsMapperClass.getDeclaredField("tempAttributeXMLRenderable");
      attributeRenderableField.setAccessible(true);
      attributeXMLRenderable = (DoubleMap) attributeRenderableField.get(metricsMapper);

      Field namespace2XMLField = metricsMapperClass.getDeclaredField("tempNamespace2XML");
      namespace2XMLField.setAccessible(true);
      namespace2XML = (Map) namespace2XMLField.get(metricsMapper);

      Field attribute2XMLField = metricsMapperClass.getDeclaredField("tempAttribute2XML");
      attribute2XMLField.setAccessible(true);
      attribute2XML = (DoubleMap) attribute2XMLField.get(metricsMapper);

      // Set only after all four tables are assigned, so the helpers never see a partly loaded set.
      metricsInitialized = true;
   }

}
