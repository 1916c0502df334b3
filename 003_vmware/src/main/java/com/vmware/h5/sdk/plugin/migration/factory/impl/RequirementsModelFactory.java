package com.vmware.h5.sdk.plugin.migration.factory.impl;

import com.vmware.h5.sdk.plugin.migration.factory.ModelFactory;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.model.Requirements;
import com.vmware.h5.sdk.plugin.migration.version.ManifestVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory class to create requirements section
 */
public class RequirementsModelFactory implements ModelFactory<Requirements> {

   /**
    * Create {@link Requirements}
    * @param pluginBuilderConfig {@link PluginBuilderConfig}
    * @return {@link Requirements}
    * @throws Exception
    */
   @Override
   public Requirements createModel(PluginBuilderConfig
         pluginBuilderConfig) throws Exception {
      Requirements requirements = new Requirements();

      // Requirement section includes the plugin API version only
      Map<String, String> requirementsMap = new HashMap<>();
      // The map always holds exactly this one key, fixed to VERSION_1_0_0 whatever the input
      // config contains.
      requirementsMap.put("plugin.api.version", ManifestVersion.VERSION_1_0_0.getVersion());
      requirements.setRequirementsMap(requirementsMap);

      return requirements;
   }
}
