package com.vmware.vise.extensionfw;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The extension framework's registry: the parsers of extension metadata and
 * objects, and the plug-ins that contribute extensions.
 */
public class ExtensionManager {
   private static final ExtensionManager INSTANCE = new ExtensionManager();

   private final Map<String, PluginInfo> _pluginInfos = new ConcurrentHashMap<String, PluginInfo>();
   private volatile IExtensionInfoMetadataParser _metadataParser;
   private volatile IExtensionObjectParser _objectParser;

   public static ExtensionManager getInstance() {
      return INSTANCE;
   }

   public void setExtensionInfoMetadataParser(IExtensionInfoMetadataParser parser) {
      _metadataParser = parser;
   }

   public void setExtensionObjectParser(IExtensionObjectParser parser) {
      _objectParser = parser;
   }

   /**
    * @return the parser of extension metadata, null until one is set
    */
   public IExtensionInfoMetadataParser getExtensionInfoMetadataParser() {
      return _metadataParser;
   }

   /**
    * @return the parser of extension objects, null until one is set
    */
   public IExtensionObjectParser getExtensionObjectParser() {
      return _objectParser;
   }

   /**
    * Registers a plug-in under its reference (its id).
    */
   public void addPluginInfo(String pluginRef, PluginInfo pluginInfo) {
      _pluginInfos.put(pluginRef, pluginInfo);
   }

   /**
    * @return the plug-in of the reference, null when it is not registered
    */
   public PluginInfo getPluginInfo(String pluginRef) {
      return _pluginInfos.get(pluginRef);
   }
}
