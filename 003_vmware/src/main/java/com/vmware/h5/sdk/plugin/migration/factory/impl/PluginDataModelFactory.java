/*
 * Builds the plugin manifest data model by asking ModelFactoryProvider for one factory per section
 * and passing each the same builder config. The sections are object scopes, plugin config, home
 * scope, definitions and requirements. Their results are then assembled into a single PluginData.
 */
package com.vmware.h5.sdk.plugin.migration.factory.impl;

import com.vmware.h5.sdk.plugin.migration.factory.ModelFactory;
import com.vmware.h5.sdk.plugin.migration.factory.ModelFactoryProvider;
import com.vmware.h5.sdk.plugin.migration.model.ObjectScopes;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.model.Requirements;
import com.vmware.vise.plugin.manifest.model.Definitions;
import com.vmware.vise.plugin.manifest.model.PluginConfig;
import com.vmware.vise.plugin.manifest.model.PluginData;
import com.vmware.vise.plugin.manifest.model.home.HomeScope;

/**
 * Factory class to create plugin data model
 */
public class PluginDataModelFactory implements ModelFactory<PluginData> {

   /**
    * Create {@link PluginData}
    * @param pluginBuilderConfig {@link PluginBuilderConfig}
    * @return {@link PluginData}
    * @throws Exception
    */
   @Override
   public PluginData createModel(PluginBuilderConfig
         pluginBuilderConfig) throws Exception {
      // The manifest version comes from the configured SDK version.
      String manifestVersion = pluginBuilderConfig.getConfiguration()
            .getSdkVersion();

      // Each cast assumes the provider's factory for the requested class builds that type;
      // otherwise a ClassCastException is thrown.
      ObjectScopes objectScopes = (ObjectScopes) ModelFactoryProvider
            .getFactory(ObjectScopes.class).createModel(pluginBuilderConfig);

      PluginConfig configuration = (PluginConfig) ModelFactoryProvider
            .getFactory(PluginConfig.class).createModel(pluginBuilderConfig);

      HomeScope homeScope = (HomeScope) ModelFactoryProvider
            .getFactory(HomeScope.class).createModel(pluginBuilderConfig);

      Definitions definitions = (Definitions) ModelFactoryProvider
            .getFactory(Definitions.class).createModel(pluginBuilderConfig);

      Requirements requirements = (Requirements) ModelFactoryProvider
            .getFactory(Requirements.class).createModel(pluginBuilderConfig);

      // Scopes and configuration go in through the constructor, and the other sections are
      // assigned as public fields afterwards.
      PluginData pluginData = new PluginData(objectScopes.getObjectScopesMap(), configuration);
      pluginData.manifestVersion = manifestVersion;
      pluginData.homeScope = homeScope;
      pluginData.definitions = definitions;
      // Only the requirements map is stored, not its Requirements wrapper.
      pluginData.requirements = requirements.getRequirementsMap();

      return pluginData;
   }
}
