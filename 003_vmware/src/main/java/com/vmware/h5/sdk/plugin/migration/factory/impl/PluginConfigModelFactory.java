/*
 * Builds the plugin's PluginConfig, a name key plus an optional icon, from the global view
 * extensions in the builder config. createModel first scans every list for a navigator extension;
 * only if none exists anywhere does it scan for a global views extension, taking the first match
 * in map and list order. The chosen element's object title is saved as a locale key in the
 * plugin's default bundle. With neither kind present, the plugin id itself is used as the name
 * key.
 */
package com.vmware.h5.sdk.plugin.migration.factory.impl;

import com.vmware.h5.sdk.plugin.migration.ExtensionType;
import com.vmware.h5.sdk.plugin.migration.factory.ModelFactory;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.h5.sdk.plugin.migration.utils.XmlUtils;
import com.vmware.vise.plugin.manifest.model.PluginConfig;
import com.vmware.vise.plugin.manifest.model.icon.SpriteSheetIconReference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Element;

/**
 * Produces {@link com.vmware.vise.plugin.manifest.model.PluginConfig}
 */
public class PluginConfigModelFactory implements ModelFactory<PluginConfig> {

   @Override
   public PluginConfig createModel(final PluginBuilderConfig pluginBuilderConfig) {

      PluginConfig pluginConfig = null;

      // Instantiate a new map from the original preserving the original order
      final Map<String, List<Element>> globalViewExtensionsMap = pluginBuilderConfig.getGlobalViewExtensionsMap();
      LinkedHashMap<String, List<Element>> globalExtensions = new LinkedHashMap<>(
            globalViewExtensionsMap);

      // The navigator search covers the whole map before any global view is considered, so a
      // navigator in a later entry wins over a global view in an earlier one.
      pluginConfig = createPluginConfigurationFromNavigatorExtension(globalExtensions, pluginBuilderConfig);

      if (pluginConfig == null) {
         pluginConfig = createPluginConfigurationFromGlobalExtension(globalExtensions, pluginBuilderConfig);
      }

      // This never returns null, because the default config is the last fallback.
      return pluginConfig != null ? pluginConfig : createDefaultPluginConfig(pluginBuilderConfig);
   }

   /**
    * Creates a default plugin configuration named after the plugin id.
    * 
    * @param pluginBuilderConfig
    * @return
    */
   private PluginConfig createDefaultPluginConfig(PluginBuilderConfig pluginBuilderConfig) {
      PluginConfig pluginConfig = new PluginConfig();
      // The plugin id is used as the name key as it is, without being saved into the resource
      // bundle.
      pluginConfig.changeNameKey(pluginBuilderConfig.getPluginId());
      return pluginConfig;
   }

   /**
    * Iterates through the global extensions and searches for the
    * navigator extension
    * 
    * @param globalExtensions
    * @param pluginBuilderConfig
    * @return pluginConfig
    */
   private PluginConfig createPluginConfigurationFromNavigatorExtension(
         LinkedHashMap<String, List<Element>> globalExtensions, PluginBuilderConfig pluginBuilderConfig) {

      for (Map.Entry<String, List<Element>> entry : globalExtensions.entrySet()) {

         // Compares exactly against the NAVIGATOR name; the first match in the first entry that
         // has one ends the search.
         Optional<Element> optionalElement = entry.getValue().stream().filter(
               e -> ExtensionType.NAVIGATOR.toString().equals(XmlUtils.getChildElementNodeValue(e, "extendedPoint")))
               .findFirst();
         if (optionalElement.isPresent()) {
            Element navigatorExtension = optionalElement.get();
            return createPluginConfiguration(pluginBuilderConfig, navigatorExtension, "title");
         }
      }
      return null;
   }

   /**
    * Iterates through the global extensions and searches for the
    * global views extension and the title there
    * 
    * @param globalExtensions
    * @param pluginBuilderConfig
    * @return pluginConfig
    */
   private PluginConfig createPluginConfigurationFromGlobalExtension(
         LinkedHashMap<String, List<Element>> globalExtensions, PluginBuilderConfig pluginBuilderConfig) {
      for (Map.Entry<String, List<Element>> entry : globalExtensions.entrySet()) {

         // Runs the same search as for the navigator, but for the GLOBAL_VIEWS extension point.
         Optional<Element> optionalElement = entry.getValue().stream().filter(
               e -> ExtensionType.GLOBAL_VIEWS.toString().equals(XmlUtils.getChildElementNodeValue(e, "extendedPoint")))
               .findFirst();

         Element globalViewExtension = optionalElement.orElse(null);

         if (globalViewExtension != null) {
            return createPluginConfiguration(pluginBuilderConfig, globalViewExtension, "title");
         }
      }
      return null;
   }

   /**
    * Get the plugin configuration data for either Navigator extension or Global
    * view extensions
    * 
    * @param pluginBuilderConfig
    * @param extension
    * @param nameKey
    * @return
    */
   private PluginConfig createPluginConfiguration(PluginBuilderConfig pluginBuilderConfig, Element extension,
         String nameKey) {
      PluginConfig pluginConfig = new PluginConfig();

      // nameKey names the child of <object> that holds the title; both callers pass title.
      final String title = XmlUtils.getLastChildElementNodeValue(extension, "object", nameKey);
      pluginConfig.changeNameKey(PluginMigrationUtils.saveAndReturnLocaleKey(
            pluginBuilderConfig.getPluginDefaultBundleName(), pluginBuilderConfig.getResourceDefinition(), title));
      String iconReference = XmlUtils.getLastChildElementNodeValue(extension, "object", "icon");
      // The icon is optional; without one the config carries only its name key.
      if (!PluginMigrationUtils.isStringEmpty(iconReference)) {
         SpriteSheetIconReference spriteSheetIconRef = new SpriteSheetIconReference();
         spriteSheetIconRef.name = PluginMigrationUtils.saveAndReturnIconKey(
               pluginBuilderConfig.getPluginDefaultBundleName(), pluginBuilderConfig.getResourceDefinition(),
               iconReference);
         pluginConfig.changeIcon(spriteSheetIconRef);
      }
      return pluginConfig;
   }

}
