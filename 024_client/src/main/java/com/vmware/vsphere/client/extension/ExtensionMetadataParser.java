/*
 * Turns each extension's metadata XML into a map from property name to typed value and stores that
 * map on the extension. initialize registers the instance as the ExtensionManager's metadata
 * parser. Each top-level child element of the metadata becomes one entry. Properties typed Boolean
 * are parsed as booleans, and String-typed or unconfigured ones stay as text. Any other type has
 * the element's inner XML unmarshalled with JAXB into the Java class registered under that type
 * name, falling back to the inner XML string. The type registry is a static map filled by the
 * constructor.
 */
package com.vmware.vsphere.client.extension;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.extensionfw.IExtensionInfoMetadataParser;
import com.vmware.vise.extensionfw.PropertyInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.io.StreamUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtensionMetadataParser implements IExtensionInfoMetadataParser {
   private static final Log _logger = LogFactory.getLog(ExtensionMetadataParser.class);

   /**
    * Static, so every instance shares it; a later ClassInfo with the same Flex name replaces an
    * earlier one.
    */
   private static final Map<String, ClassInfo> _javaClassByFlexClassName = new HashMap<>();

   public ExtensionMetadataParser(List<ClassInfo> javaClassesByFlexClassName) {
      for (ClassInfo ci : javaClassesByFlexClassName) {
         _javaClassByFlexClassName.put(ci.flexClassname, ci);
      }
   }

   public void initialize() {
      ExtensionManager extensionManager = ExtensionManager.getInstance();
      extensionManager.setExtensionInfoMetadataParser(this);
   }

   @Override
   public void parse(Iterable<ExtensionInfo> extensions,
         Map<String, PropertyInfo> configuredProperties) {
      for (ExtensionInfo extensionInfo : extensions) {
         // Extensions that already have metadata, or that have null or empty metadata XML, are
         // skipped, so calling this again does not reparse anything.
         if (extensionInfo.getMetadata() == null
               && !StringUtil.isNullOrEmpty(extensionInfo.getMetadataXmlStr())) {
            parse(extensionInfo, configuredProperties);
         }
      }
   }

   private static void parse(ExtensionInfo extInfo,
         Map<String, PropertyInfo> configuredProperties) {
      // Without property types the extension's metadata is left unset rather than filled with
      // untyped strings.
      if (null == configuredProperties) {
         return;
      }

      Map<String, Object> metadata = new HashMap<String, Object>();

      Document doc = XMLUtil.parseXml(extInfo.getMetadataXmlStr());
      Element docElement = doc.getDocumentElement();

      NodeList children = docElement.getChildNodes();
      int len = children.getLength();

      for (int i = 0 ; i < len; i++) {
         Node n = children.item(i);

         // Only element children of the root count; whitespace text and comments between them are
         // skipped. A repeated element name overwrites the earlier entry, so the last one wins.
         if (n.getNodeType() == Node.ELEMENT_NODE) {
            // assume there are no sub-elements in the property value
            String name = n.getNodeName();
            String value = n.getTextContent();
            Object typedValue = value;

            if (configuredProperties.containsKey(name)) {
               PropertyInfo propInfo = configuredProperties.get(name);

               // Types are compared to simple class names, e.g. "Boolean"; text "TRUE" gives true,
               // and any text other than a case-insensitive "true" gives false.
               if (propInfo.type.equals(Boolean.class.getSimpleName())) {
                  typedValue = Boolean.parseBoolean(value);
               } else if (!propInfo.type.equals(String.class.getSimpleName())) {
                  // this may be a complex property that can be deserialized using jaxb
                  String macthedMetadata = innerXml(extInfo, n);
                  // The inner XML, not the text content, is passed on so that nested markup
                  // survives for JAXB.
                  typedValue = deserializeComplexMetadata(extInfo, propInfo, macthedMetadata);
               }
            }

            // A property that is not in the configured map keeps its raw text content.
            metadata.put(name, typedValue);
         }
      }

      extInfo.setMetadata(metadata);
   }

   /**
    * Serializes each child of the node in turn into one writer, with no XML declarations, giving
    * the element's content without its own tags: <p><a>1</a></p> yields "<a>1</a>". If a transform
    * fails, the error is logged and the plain text content is returned, which loses the markup.
    */
   private static String innerXml(ExtensionInfo extInfo, Node node) {
      StringWriter sw = new StringWriter();
      try {
         Transformer t = TransformerFactory.newInstance().newTransformer();
         t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         NodeList kids = node.getChildNodes();
         for (int k = 0; k < kids.getLength(); k++) {
            t.transform(new DOMSource(kids.item(k)), new StreamResult(sw));
         }
      } catch (TransformerException e) {
         _logger.error("Error when reading metadata for extension id - " + extInfo.getId(), e);
         return node.getTextContent();
      }
      return sw.toString();
   }

   /**
    * Unmarshals the inner XML into the class registered for the property's type. If no class is
    * registered, or unmarshalling fails (logged), the inner XML string itself is returned, so
    * callers may get either form. The inner XML must form a document with one root element, or
    * unmarshalling fails.
    */
   private static Object deserializeComplexMetadata(ExtensionInfo extInfo,
         PropertyInfo propInfo, String matchedMetadataStr) {
      ClassInfo ci = _javaClassByFlexClassName.get(propInfo.type);

      if (ci != null) {
         StringReader sr = null;
         try {
            sr = new StringReader(matchedMetadataStr);
            // A new JAXB context is built on every call; nothing is cached here.
            JAXBContext context = JAXBContext.newInstance(ci.clazz);
            return context.createUnmarshaller().unmarshal(
                  new StreamSource(sr));
         } catch (Exception e) {
            _logger.error(
                  "Error when unmarshalling metadata for extension id - "
                        + extInfo.getId(), e);
         } finally {
            StreamUtil.close(sr);
         }
      }

      return matchedMetadataStr;
   }
}
