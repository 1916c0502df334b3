/*
 * Hands out XML parser factories from one shared instance. Each call builds a fresh factory that
 * is namespace-aware, expands no entity references, ignores XInclude, uses secure processing and
 * refuses any DOCTYPE declaration.
 */
package com.vmware.vise.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Creates namespace-aware XML parsers that read no external entities or DTDs.
 */
public final class DocumentBuilderFactorySource {
   public static final DocumentBuilderFactorySource INSTANCE = new DocumentBuilderFactorySource();

   private DocumentBuilderFactorySource() {
   }

   public DocumentBuilderFactory createDocumentBuilderFactory() {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setExpandEntityReferences(false);
      factory.setXIncludeAware(false);
      try {
         factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         // If the parser does not support this feature, setFeature throws. That is rethrown, so no
         // factory is returned without it.
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException e) {
         throw new IllegalStateException("The XML parser cannot be secured", e);
      }
      return factory;
   }

   public DocumentBuilder createDocumentBuilder() {
      try {
         // Each builder comes from its own new factory, so changes to one factory never reach
         // another caller.
         return createDocumentBuilderFactory().newDocumentBuilder();
      } catch (ParserConfigurationException e) {
         throw new IllegalStateException(e);
      }
   }
}
