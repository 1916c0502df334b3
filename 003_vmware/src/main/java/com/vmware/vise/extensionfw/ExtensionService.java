package com.vmware.vise.extensionfw;

import java.util.List;
import java.util.Map;

/**
 * Gives the extensions that plug-ins contribute to extension points, and the
 * plug-ins and packages they come from.
 */
public interface ExtensionService {

   /**
    * @return the extensions of the extension point
    */
   ExtensionInfo[] getExtensionInfos(String extensionPointId);

   /**
    * @return the extension, null when it is unknown
    */
   ExtensionInfo getExtensionInfo(String extensionId);

   /**
    * @param filterContext the context the extension point's filters read; may be null
    * @param parse whether to parse the object from its XML when it is not parsed yet
    * @return the extension's object, its object XML while it is not parsed, null when it has none
    */
   Object getExtensionObject(ExtensionInfo extensionInfo, Map<String, Object> filterContext,
         boolean parse);

   /**
    * @return the objects of the extensions of the point that pass its filters for the context
    */
   List<Object> getExtensionObjects(String extensionPointId, Map<String, Object> filterContext,
         boolean parse);

   /**
    * @return the plug-in of the reference
    */
   PluginInfo getPluginInfo(String pluginRef);

   /**
    * @return the registered plug-in packages
    */
   PluginPackageInfo[] getPluginPackageInfos();
}
