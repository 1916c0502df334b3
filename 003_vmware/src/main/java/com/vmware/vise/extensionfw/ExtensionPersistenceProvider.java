package com.vmware.vise.extensionfw;

/**
 * Keeps which plug-in packages are enabled.
 */
public interface ExtensionPersistenceProvider {

   PluginPackageStateInfo[] getPackageStates() throws Exception;

   void setPackageStates(PluginPackageStateInfo[] pluginPackageStateInfos) throws Exception;
}
