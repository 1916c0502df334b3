/*
 * Builds a Java object for each extension from its object XML, choosing the class by the extension
 * point's object type. initialize registers the instance as the ExtensionManager's object parser.
 * For each extension that has no object yet, parse first rewrites resource tokens such as #{key}
 * so that they name the plugin's default bundle. It then either unmarshals the XML with a per-type
 * cached JAXB unmarshaller or passes the XML to the class's String constructor, as the type's
 * useJaxb flag says. Built objects then receive the plugin reference and, if their uid is blank,
 * the extension id. The type registry and the unmarshaller cache are static and shared by all
 * instances.
 */
package com.vmware.vsphere.client.extension;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.extensionfw.ExtensionPointInfo;
import com.vmware.vise.extensionfw.IExtensionObjectParser;
import com.vmware.vise.util.IPluginRef;
import com.vmware.vise.util.IUID;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.io.StreamUtil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExtensionObjectParser implements IExtensionObjectParser {
   private static final Log _logger = LogFactory.getLog(ExtensionObjectParser.class);
   /**
    * Matches tokens such as #{a.b.c}: word characters after "#{", any number of dot-separated word
    * segments, then "}". A token that already names a bundle, such as #{res:a.b}, does not match,
    * because ':' is not a word character.
    */
   private static final Pattern RESOURCE_REG_EX_NO_BUNDLE_NAME = Pattern.compile("#\\{(\\w+)(\\.\\w+)*\\}");
   private static final String TOKEN_PREFIX = "#{";

   /**
    * Static and shared by every instance; a later ClassInfo with the same Flex name replaces an
    * earlier one.
    */
   private static final Map<String, ClassInfo> _javaClassByFlexClassName = new HashMap<>();
   /**
    * Holds one unmarshaller per object type, shared across threads; deserializeUsingJaxb locks on
    * it for that reason.
    */
   private static final ConcurrentHashMap<String, Unmarshaller> _jaxbUnmarshallerByType =
         new ConcurrentHashMap<String, Unmarshaller>();

   public ExtensionObjectParser(List<ClassInfo> javaClassesByClassName) {
      for (ClassInfo ci : javaClassesByClassName) {
         _javaClassByFlexClassName.put(ci.flexClassname, ci);
      }
   }

   public void initialize() {
      ExtensionManager extensionManager =
            ExtensionManager.getInstance();
      extensionManager.setExtensionObjectParser(this);
   }

   @Override
   public void parse(ExtensionPointInfo extensionPointInfo,
         Iterable<ExtensionInfo> extensions) {
      // If an extension point has no object type, or its type is not registered, its extensions
      // are left untouched.
      if (extensionPointInfo == null || extensionPointInfo.getObjectType() == null
            || !_javaClassByFlexClassName.containsKey(extensionPointInfo.getObjectType())) {
         return;
      }

      ClassInfo ci = _javaClassByFlexClassName.get(extensionPointInfo.getObjectType());
      for (ExtensionInfo extInfo : extensions) {
         String id = extInfo.getId();

         // Objects already built are kept, so repeated parse calls only work on extensions that
         // still lack one.
         if (extInfo.object != null) {
            continue;
         }

         // The plugin's default bundle is the bundle name written into every resource token.
         String bundleName =
               ExtensionManager.getInstance().getPluginInfo(
                     extInfo.getPluginRef()).getDefaultBundle();

         String resolvedObjXml =
               resolveObjectXml(extInfo, bundleName);

         if (ci.useJaxb) {
            extInfo.object = deserializeUsingJaxb(extensionPointInfo,
                  resolvedObjXml, ci, id);
         } else {
            try {
               // Classes not using JAXB need a public constructor taking the resolved XML string.
               // A missing constructor or one that throws is logged, and the object stays null.
               extInfo.object = ci.clazz.getConstructor(String.class)
                     .newInstance(resolvedObjXml);
            } catch (Exception e) {
               _logger
                     .error(
                           "Error when unmarshalling extension object with id - "
                                 + id, e);
            }
         }

         // A failed extension keeps a null object, so the check above lets a later parse call try
         // it again.
         if (extInfo.object == null) {
            continue;
         }

         fillValues(extInfo);
      }
   }

   /**
    * The plugin reference is always overwritten, but the uid is set from the extension id only
    * when blank, so a uid given in the XML is kept.
    */
   private static void fillValues(ExtensionInfo extInfo) {
      if (extInfo.object instanceof IPluginRef) {
         IPluginRef o = (IPluginRef) extInfo.object;
         o.setPluginRef(extInfo.getPluginRef());
      }

      if (extInfo.object instanceof IUID) {
         IUID o = (IUID) extInfo.object;

         if (StringUtil.isNullOrEmpty(o.getUid())) {
            o.setUid(extInfo.getId());
         }
      }
   }

   /**
    * Builds a context and unmarshaller for the class. putIfAbsent lets the first instance cached
    * for a type win when threads race, and every caller then uses that one. On a JAXB setup error
    * it logs and returns null, which makes the caller return null.
    */
   private static Unmarshaller createJaxbUnmarshaller(String containerType,
         Class<?> clazz) {
      Unmarshaller unmarshaller = null;
      try {
         JAXBContext context = JAXBContext.newInstance(clazz);
         unmarshaller =  context.createUnmarshaller();
         // put the unmarshaller in the cache
         Unmarshaller prevUnmarshaller = _jaxbUnmarshallerByType.putIfAbsent(containerType,
               unmarshaller);
         // if there was another unmarshaller set while processing the current extension
         // use the one that was put in the cache, because it may be used to process other threads
         // that are executing the same extension set
         if (prevUnmarshaller != null) {
            unmarshaller = prevUnmarshaller;
         }
      } catch (Exception e) {
         _logger.error(
                     "Error when creating jaxb unmarshaller for type " + containerType, e);
      }
      return unmarshaller;
   }

   private static Object deserializeUsingJaxb(ExtensionPointInfo extensionPointInfo,
         String objectXmlStr, ClassInfo ci, String id) {
      StringReader sr = null;
      // The cache key is the extension point's object type, not the Java class.
      Unmarshaller unmarshaller =
            _jaxbUnmarshallerByType.get(extensionPointInfo.getObjectType());
      try {
         sr = new StringReader(objectXmlStr);
         if (unmarshaller == null) {
            unmarshaller = createJaxbUnmarshaller(extensionPointInfo.getObjectType(), ci.clazz);
            if (unmarshaller == null) {
               return null;
            }
         }
         // A JAXB Unmarshaller is not thread-safe, and this one is shared through the cache, so
         // calls on it are serialized per type.
         synchronized (unmarshaller) {
            return unmarshaller.unmarshal(new StreamSource(sr));
         }
      } catch (JAXBException e) {
         _logger.error(
               "Error when unmarshalling extension object with id - " + id, e);
      } finally {
         StreamUtil.close(sr);
      }
      return null;
   }

   /**
    * Collects the distinct tokens into a set first, so each token is replaced once with
    * String.replace, which covers all of its occurrences. With bundle "res", two copies of #{x.y}
    * both become #{res:x.y}. On any exception it logs and returns the XML as replaced so far.
    */
   private static String resolveObjectXml(ExtensionInfo extInfo, String bundleName) {
      String objectXml = extInfo.getObjectXmlStr();

      try {
         Matcher m = RESOURCE_REG_EX_NO_BUNDLE_NAME.matcher(objectXml);
         Set<String> matchedKeys = new HashSet<>();

         while (m.find()) {
            matchedKeys.add(m.group());
         }

         for (String matchedKey : matchedKeys) {
            String resolvedKey = resolvePropertyName(matchedKey, bundleName);

            if (!StringUtil.isNullOrEmpty(resolvedKey)) {
               objectXml = objectXml.replace(matchedKey, resolvedKey);
            }
         }
      } catch (Exception e) {
         _logger.error(
               "Error when resolving xml for extension - " + extInfo.getId(), e);
      }

      return objectXml;
   }

   /**
    * Inserts the bundle name and a colon after the "#{" prefix: "#{label.name}" with bundle "res"
    * becomes "#{res:label.name}".
    */
   private static String resolvePropertyName(String matchedKey, String bundleName) {
      int token = matchedKey.indexOf(TOKEN_PREFIX)
            + TOKEN_PREFIX.length();
      return TOKEN_PREFIX + bundleName + ":"
            + matchedKey.substring(token);
   }
}
