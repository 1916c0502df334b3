package com.vmware.vise.extensionfw;

import com.vmware.vise.util.IdVersionPair;

/**
 * A plug-in: the package it belongs to and its default resource bundle.
 */
public class PluginInfo {
   private final IdVersionPair _packageRef;
   private final String _defaultBundle;

   public PluginInfo(IdVersionPair packageRef, String defaultBundle) {
      _packageRef = packageRef;
      _defaultBundle = defaultBundle;
   }

   /**
    * @return the id and version of the plug-in's package, null when it has none
    */
   public IdVersionPair getPackageRef() {
      return _packageRef;
   }

   public String getDefaultBundle() {
      return _defaultBundle;
   }
}
