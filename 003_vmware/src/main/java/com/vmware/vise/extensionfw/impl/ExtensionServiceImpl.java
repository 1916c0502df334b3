package com.vmware.vise.extensionfw.impl;

import com.vmware.h5.sdk.plugin.migration.utils.XmlUtils;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.extensionfw.ExtensionObjectFilter;
import com.vmware.vise.extensionfw.ExtensionPointInfo;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.IExtensionInfoMetadataParser;
import com.vmware.vise.extensionfw.IExtensionObjectParser;
import com.vmware.vise.extensionfw.PluginInfo;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.extensionfw.PropertyInfo;
import com.vmware.vise.util.XMLUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * The extension registry of the server: the extensions of the plug-in manifests
 * ({@code plugin.xml}) at the root of the class path, read at its creation. A manifest's
 * {@code plugin} element (attributes {@code id}, {@code defaultBundle}) holds its
 * {@code extensionPoint}s (attribute {@code id}, child {@code objectType} whose attribute
 * {@code class} names the class of the point's objects) and its {@code extension}s (attribute
 * {@code id}; children {@code extendedPoint}, {@code hostedPoint}, {@code object} and
 * {@code metadata}). The plug-ins are registered with the {@link ExtensionManager}, whose
 * parsers turn the metadata and objects into values once they are set. No plug-in package
 * (package manifest) is deployed.
 */
public class ExtensionServiceImpl implements ExtensionService {
   private static final Log _logger = LogFactory.getLog(ExtensionServiceImpl.class);
   private static final String PLUGIN_MANIFEST = "plugin.xml";

   private final Map<String, ExtensionInfo> _extensionsById = new LinkedHashMap<String, ExtensionInfo>();
   private final Map<String, List<ExtensionInfo>> _extensionsByPoint =
         new HashMap<String, List<ExtensionInfo>>();
   private final Map<String, ExtensionPointInfo> _points = new HashMap<String, ExtensionPointInfo>();
   private volatile List<ExtensionObjectFilter> _filters = Collections.emptyList();

   public ExtensionServiceImpl() {
      try {
         for (URL manifest : Collections.list(
               ExtensionServiceImpl.class.getClassLoader().getResources(PLUGIN_MANIFEST))) {
            try {
               read(XMLUtil.loadXmlFile(manifest).getDocumentElement());
            } catch (Exception e) {
               _logger.error("The plug-in manifest " + manifest + " cannot be read", e);
            }
         }
      } catch (IOException e) {
         _logger.error("The plug-in manifests cannot be listed", e);
      }
   }

   /**
    * Sets the filters of the extensions that {@link #getExtensionObjects} gives.
    */
   public void setFilters(List<ExtensionObjectFilter> filters) {
      _filters = filters;
   }

   @Override
   public ExtensionInfo[] getExtensionInfos(String extensionPointId) {
      List<ExtensionInfo> extensions = _extensionsByPoint.get(extensionPointId);
      if (extensions == null) {
         return new ExtensionInfo[0];
      }
      parseMetadata(extensions);
      return extensions.toArray(new ExtensionInfo[0]);
   }

   @Override
   public ExtensionInfo getExtensionInfo(String extensionId) {
      ExtensionInfo extension = _extensionsById.get(extensionId);
      if (extension != null) {
         parseMetadata(Collections.singletonList(extension));
      }
      return extension;
   }

   /**
    * @return the extension's object; the object XML while it is not parsed (its point names no
    *       class the object parser knows, or parse is false)
    */
   @Override
   public Object getExtensionObject(ExtensionInfo extensionInfo, Map<String, Object> filterContext,
         boolean parse) {
      IExtensionObjectParser parser = ExtensionManager.getInstance().getExtensionObjectParser();
      ExtensionPointInfo point = _points.get(extensionInfo.getExtendedPointIds()[0]);
      if (extensionInfo.object == null && parse && parser != null && point != null) {
         parser.parse(point, Collections.singletonList(extensionInfo));
      }
      return extensionInfo.object != null ? extensionInfo.object : extensionInfo.getObjectXmlStr();
   }

   @Override
   public List<Object> getExtensionObjects(String extensionPointId,
         Map<String, Object> filterContext, boolean parse) {
      List<ExtensionInfo> extensions = new ArrayList<ExtensionInfo>();
      Collections.addAll(extensions, getExtensionInfos(extensionPointId));
      for (ExtensionObjectFilter filter : _filters) {
         extensions = filter.apply(extensions, filterContext);
      }
      List<Object> objects = new ArrayList<Object>();
      for (ExtensionInfo extension : extensions) {
         objects.add(getExtensionObject(extension, filterContext, parse));
      }
      return objects;
   }

   @Override
   public PluginInfo getPluginInfo(String pluginRef) {
      return ExtensionManager.getInstance().getPluginInfo(pluginRef);
   }

   @Override
   public PluginPackageInfo[] getPluginPackageInfos() {
      return new PluginPackageInfo[0];
   }

   private void read(Element plugin) {
      String pluginId = XmlUtils.getAttributeValue(plugin, "id");
      if (pluginId == null) {
         // another program's manifest on the class path (an IDE bundle's names its id elsewhere)
         return;
      }
      ExtensionManager.getInstance().addPluginInfo(pluginId,
            new PluginInfo(null, XmlUtils.getAttributeValue(plugin, "defaultBundle")));
      for (Element point : XmlUtils.getChildElements(plugin, "extensionPoint")) {
         String id = XmlUtils.getAttributeValue(point, "id");
         _points.put(id, new ExtensionPointInfo(id,
               XmlUtils.getAttributeValue(XmlUtils.getChildElement(point, "objectType"), "class")));
      }
      for (Map.Entry<String, List<Element>> point :
            XmlUtils.getExtensionPointNameToChildExtensionElementsMap(plugin).entrySet()) {
         for (Element element : point.getValue()) {
            List<String> hostedPoints = new ArrayList<String>();
            for (Element hostedPoint : XmlUtils.getChildElements(element, "hostedPoint")) {
               hostedPoints.add(hostedPoint.getTextContent().trim());
            }
            Element metadata = XmlUtils.getChildElement(element, "metadata");
            Element object = XmlUtils.getChildElement(element, "object");
            ExtensionInfo extension = new ExtensionInfo(XmlUtils.getAttributeValue(element, "id"),
                  pluginId, new String[] { point.getKey() }, hostedPoints.toArray(new String[0]),
                  metadata == null ? null : XMLUtil.xmlToString(metadata),
                  object == null ? null : XMLUtil.xmlToString(object));
            if (metadata == null) {
               extension.setMetadata(new HashMap<String, Object>());
            }
            _extensionsById.put(extension.getId(), extension);
            _extensionsByPoint.computeIfAbsent(point.getKey(), p -> new ArrayList<ExtensionInfo>())
                  .add(extension);
         }
      }
   }

   /**
    * Parses the metadata of the extensions that is not parsed yet, with the types of the
    * properties the filters read, once the metadata parser is set.
    */
   private void parseMetadata(List<ExtensionInfo> extensions) {
      IExtensionInfoMetadataParser parser =
            ExtensionManager.getInstance().getExtensionInfoMetadataParser();
      if (parser == null) {
         return;
      }
      Map<String, PropertyInfo> properties = new HashMap<String, PropertyInfo>();
      for (ExtensionObjectFilter filter : _filters) {
         for (PropertyInfo property : filter.getFilterProperties()) {
            properties.put(property.name, property);
         }
      }
      parser.parse(extensions, properties);
   }
}
