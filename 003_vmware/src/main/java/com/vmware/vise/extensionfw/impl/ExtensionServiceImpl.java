package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginInfo;
import com.vmware.vise.extensionfw.PluginPackageInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The extension registry of the server. This server is built with its parts
 * and deploys no plug-in package (no package manifest is part of the build), so
 * no package and no extension is registered in it; the plug-ins are those the
 * {@link ExtensionManager} knows.
 */
public class ExtensionServiceImpl implements ExtensionService {

   @Override
   public ExtensionInfo[] getExtensionInfos(String extensionPointId) {
      return new ExtensionInfo[0];
   }

   @Override
   public ExtensionInfo getExtensionInfo(String extensionId) {
      return null;
   }

   @Override
   public Object getExtensionObject(ExtensionInfo extensionInfo, Map<String, Object> filterContext,
         boolean parse) {
      return null;
   }

   @Override
   public List<Object> getExtensionObjects(String extensionPointId,
         Map<String, Object> filterContext, boolean parse) {
      return Collections.emptyList();
   }

   @Override
   public PluginInfo getPluginInfo(String pluginRef) {
      return ExtensionManager.getInstance().getPluginInfo(pluginRef);
   }

   @Override
   public PluginPackageInfo[] getPluginPackageInfos() {
      return new PluginPackageInfo[0];
   }
}
