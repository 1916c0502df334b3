/*
 * Holds a plug-in package's id, version and metadata, each set once in the constructor and
 * returned unchanged.
 */
package com.vmware.vise.extensionfw;

import java.util.Map;

/**
 * A plug-in package: its id, version and metadata.
 */
public class PluginPackageInfo {
   private final String _id;
   private final String _version;
   private final Map<String, Object> _metadata;

   public PluginPackageInfo(String id, String version, Map<String, Object> metadata) {
      _id = id;
      _version = version;
      // The caller's map is kept as given, so later changes to it show through getMetadata.
      _metadata = metadata;
   }

   public String getId() {
      return _id;
   }

   public String getVersion() {
      return _version;
   }

   public Map<String, Object> getMetadata() {
      return _metadata;
   }
}
