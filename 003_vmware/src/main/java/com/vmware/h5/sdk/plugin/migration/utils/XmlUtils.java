package com.vmware.h5.sdk.plugin.migration.utils;

import static com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants.EXTENDED_POINT;
import static com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants.EXTENSION;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers for reading plugin.xml and plugin-package.xml. Children are looked up among the
 * direct child elements by tag name; a null element, or a child that is not there, gives null
 * (or an empty list). Text values are trimmed.
 */
public class XmlUtils {

   private static final String TEMPLATE_INSTANCE = "templateInstance";
   private static final String VARIABLE = "variable";
   private static final String NAMESPACE = "namespace";

   /**
    * Parses the given xml file.
    */
   public static Document getDocumentForFile(File file)
         throws ParserConfigurationException, SAXException, IOException {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
      document.getDocumentElement().normalize();
      return document;
   }

   /**
    * Returns the value of the attribute, or null if the element or the attribute is absent.
    */
   public static String getAttributeValue(Element element, String attributeName) {
      if (element == null || !element.hasAttribute(attributeName)) {
         return null;
      }
      return element.getAttribute(attributeName);
   }

   /**
    * Returns the first child element with the given name.
    */
   public static Element getChildElement(Element element, String childName) {
      List<Element> children = getChildElements(element, childName);
      return children.isEmpty() ? null : children.get(0);
   }

   /**
    * Returns the child elements with the given name, in document order.
    */
   public static List<Element> getChildElements(Element element, String childName) {
      List<Element> children = new ArrayList<>();
      if (element != null) {
         NodeList nodes = element.getChildNodes();
         for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && childName.equals(node.getNodeName())) {
               children.add((Element) node);
            }
         }
      }
      return children;
   }

   /**
    * Returns the text of the first child element with the given name.
    */
   public static String getChildElementNodeValue(Element element, String childName) {
      return getText(getChildElement(element, childName));
   }

   /**
    * Follows the path of child names, taking the last child of each name at every step, e.g.
    * (plugin, "dependencies", "dependency") gives the last dependency of the last dependencies.
    */
   public static Element getLastChildElementNode(Element element, String... childNames) {
      Element current = element;
      for (String childName : childNames) {
         List<Element> children = getChildElements(current, childName);
         if (children.isEmpty()) {
            return null;
         }
         current = children.get(children.size() - 1);
      }
      return current;
   }

   /**
    * Returns the text of the element that {@link #getLastChildElementNode} finds.
    */
   public static String getLastChildElementNodeValue(Element element, String... childNames) {
      return getText(getLastChildElementNode(element, childNames));
   }

   /**
    * Groups the extension elements of the plugin element by the text of their extendedPoint,
    * extension points in the order first met.
    */
   public static Map<String, List<Element>> getExtensionPointNameToChildExtensionElementsMap(Element docElement) {
      Map<String, List<Element>> extensionsMap = new LinkedHashMap<>();
      for (Element extension : getChildElements(docElement, EXTENSION)) {
         String extendedPoint = getChildElementNodeValue(extension, EXTENDED_POINT);
         if (extendedPoint != null) {
            extensionsMap.computeIfAbsent(extendedPoint, k -> new ArrayList<>()).add(extension);
         }
      }
      return extensionsMap;
   }

   /**
    * Groups the templateInstance elements of the plugin element by the value of their "namespace"
    * variable, the prefix of the ids of the extensions the template creates.
    */
   public static Map<String, List<Element>> getTemplateInstancesGroupedByNamespace(Element docElement) {
      Map<String, List<Element>> templateInstancesMap = new LinkedHashMap<>();
      for (Element templateInstance : getChildElements(docElement, TEMPLATE_INSTANCE)) {
         for (Element variable : getChildElements(templateInstance, VARIABLE)) {
            if (NAMESPACE.equals(getAttributeValue(variable, "name"))
                  && getAttributeValue(variable, "value") != null) {
               templateInstancesMap.computeIfAbsent(getAttributeValue(variable, "value"),
                     k -> new ArrayList<>()).add(templateInstance);
               break;
            }
         }
      }
      return templateInstancesMap;
   }

   private static String getText(Element element) {
      return element == null ? null : element.getTextContent().trim();
   }
}
