package com.vmware.vise.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers.
 */
public final class XMLUtil {
   private XMLUtil() {
   }

   /**
    * @throws IllegalArgumentException when the text is not well-formed XML
    */
   public static Document parseXml(String xml) {
      try {
         return DocumentBuilderFactorySource.INSTANCE.createDocumentBuilder()
               .parse(new InputSource(new StringReader(xml)));
      } catch (SAXException | IOException e) {
         throw new IllegalArgumentException("Not well-formed XML: " + e.getMessage(), e);
      }
   }

   /**
    * @return the XML document at the URL, null for a null URL
    * @throws FileNotFoundException when there is nothing at the URL
    */
   public static Document loadXmlFile(URL url) throws IOException, SAXException {
      if (url == null) {
         return null;
      }
      try (InputStream in = url.openStream()) {
         return DocumentBuilderFactorySource.INSTANCE.createDocumentBuilder().parse(in);
      }
   }

   /**
    * @return the document (or one of its elements) as text
    */
   public static String xmlToString(Node document) {
      try {
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         StringWriter writer = new StringWriter();
         transformer.transform(new DOMSource(document), new StreamResult(writer));
         return writer.toString();
      } catch (TransformerException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * @return the XML transformed by the XSL stylesheet
    */
   public static String xslTransform(String xml, InputStream xsl) {
      try {
         Transformer transformer =
               TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
         StringWriter writer = new StringWriter();
         transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
         return writer.toString();
      } catch (TransformerException e) {
         throw new IllegalArgumentException("XSL transformation failed: " + e.getMessage(), e);
      }
   }

   /**
    * @return the JAXB object of the given class that the element describes
    */
   public static Object createObjectFromNode(Node node, Class<?> type) throws JAXBException {
      return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(node, type).getValue();
   }

   /**
    * @return the child elements of the node with the tag name
    */
   public static List<Element> getChildTags(Node node, String tagName) {
      List<Element> result = new ArrayList<Element>();
      if (node == null) {
         return result;
      }
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);
         if (child instanceof Element && tagName.equals(localName(child))) {
            result.add((Element) child);
         }
      }
      return result;
   }

   /**
    * @return the first child element of the node with the tag name, null when none
    */
   public static Element getChildTag(Node node, String tagName) {
      List<Element> children = getChildTags(node, tagName);
      return children.isEmpty() ? null : children.get(0);
   }

   /**
    * @return the trimmed text of the first child element with the tag name, null
    *       when there is none
    */
   public static String getChildTagValue(Node node, String tagName) {
      Element child = getChildTag(node, tagName);
      return child != null ? getTagValue(child) : null;
   }

   /**
    * @return the trimmed text of the element
    */
   public static String getTagValue(Element element) {
      return element != null ? element.getTextContent().trim() : null;
   }

   /**
    * @return the attribute's value, null when the element does not have it
    */
   public static String getAttribute(Element element, String name) {
      return element != null && element.hasAttribute(name) ? element.getAttribute(name) : null;
   }

   private static String localName(Node node) {
      return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
   }
}
