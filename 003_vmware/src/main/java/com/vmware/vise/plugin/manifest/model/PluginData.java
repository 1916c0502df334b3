/*
 * Root of the manifest model. The constructor sets only the per-object-type scopes and the
 * configuration. The version, requirements, home scope and definitions stay null until they are
 * assigned directly.
 */
package com.vmware.vise.plugin.manifest.model;

import com.vmware.vise.plugin.manifest.model.home.HomeScope;
import com.vmware.vise.plugin.manifest.model.object.ObjectScope;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;

import java.util.Map;

/**
 * The whole plug-in manifest, as written to plugin.json.
 */
public class PluginData {
   public String manifestVersion;
   public Map<String, String> requirements;
   public PluginConfig configuration;
   public HomeScope homeScope;
   /**
    * Keyed by ObjectType constant, so each extended object type has at most one scope.
    */
   public Map<ObjectType, ObjectScope> objectScopes;
   public Definitions definitions;

   public PluginData(Map<ObjectType, ObjectScope> objectScopes, PluginConfig configuration) {
      this.objectScopes = objectScopes;
      this.configuration = configuration;
   }
}
