package com.vmware.vise.extensionfw.impl.remote;

import com.vmware.vise.util.IdVersionPair;

/**
 * A remote plug-in as deployed: its package and the server its manifest is
 * read from.
 */
public class RemotePluginInstance {
   private final String _id;
   private final IdVersionPair _packageRef;
   private final RemotePluginServerInfo _pluginManifestServerInfo;

   public RemotePluginInstance(String id, IdVersionPair packageRef,
         RemotePluginServerInfo pluginManifestServerInfo) {
      _id = id;
      _packageRef = packageRef;
      _pluginManifestServerInfo = pluginManifestServerInfo;
   }

   public String getId() {
      return _id;
   }

   /**
    * @return the id and version of the plug-in
    */
   public IdVersionPair getPackageRef() {
      return _packageRef;
   }

   /**
    * @return the server the plug-in's manifest is read from
    */
   public RemotePluginServerInfo getPluginManifestServerInfo() {
      return _pluginManifestServerInfo;
   }

   @Override
   public String toString() {
      return _id;
   }
}
