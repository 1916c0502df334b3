package com.vmware.h5.sdk.plugin.migration.factory.impl;

import com.vmware.h5.sdk.plugin.migration.ExtensionType;
import com.vmware.h5.sdk.plugin.migration.error.PluginManifestError;
import com.vmware.h5.sdk.plugin.migration.factory.ModelFactory;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.h5.sdk.plugin.migration.utils.XmlUtils;
import com.vmware.vise.plugin.manifest.model.home.HomeScope;
import com.vmware.vise.plugin.manifest.model.home.HomeView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Element;

/**
 * Model factory for HomeScope Object Model.
 */
public class HomeScopeModelFactory implements ModelFactory<HomeScope> {

   @Override
   public HomeScope createModel(PluginBuilderConfig pluginBuilderConfig) {
     // This stays null, and null is returned, when no entry contains an element that extends the
     // global views point.
     HomeScope homeScope = null;

     // get all global view extensions.
     Map<String, List <Element>> globalViewExtensionsMap = pluginBuilderConfig.getGlobalViewExtensionsMap();

     // copy into a linked hash map to preserve the insertion order and get the
     // relevant 'home' view extension
     LinkedHashMap<String, List <Element>> globalExtensions = new LinkedHashMap<>(globalViewExtensionsMap);
     // The copy keeps the source map's iteration order and adds no order of its own. Entries
     // before the first match are neither used nor reported. Every entry after the match is
     // reported as unsupported, even when none of its elements extends global views.
     for (Map.Entry<String, List<Element>> entry : globalExtensions.entrySet()) {
       if (homeScope == null) {
         // the first element extending the global views point is used as the home view
         Optional<Element> optionalElement = entry.getValue()
            .stream()
            .filter(element -> ExtensionType.GLOBAL_VIEWS.toString().equals(XmlUtils.getChildElementNodeValue(element, "extendedPoint")))
            .findFirst();

         // we found the matched global 'home' view extension elements, let's create the home view extension
         if (optionalElement.isPresent()) {
           Element globalViewExtension = optionalElement.get();
           homeScope = new HomeScope();
           // This is never null here, because an element is present.
           HomeView homeView = createHomeView(pluginBuilderConfig, globalViewExtension);
           homeScope.view = homeView;
         }
       } else {
         // if additional extensions exists, let's generate unsupported feature warning/error
         PluginManifestError pluginManifestError = PluginManifestError.GLOBAL_VIEWS_UNSUPPORTED_ERR;
         String message = String.format(pluginManifestError.getMessage(), ExtensionType.GLOBAL_VIEWS.toString());
         // The entry's whole element list is reported, not only its global view elements.
         PluginMigrationUtils.addToUnsupportedExtensions(pluginBuilderConfig, ExtensionType.GLOBAL_VIEWS.toString(), message, pluginManifestError.getErrorCode(), entry.getValue());
       }
     }

     return homeScope;
   }

   /**
    * Creates the HomeView object.
    *
    * @param pluginBuilderConfig
    *        the holder config for plugin builder.
    * @param homeViewExtension
    *        the element representing the home view extension.
    * @return the home view, or null if no extension element is given
    */
   private HomeView createHomeView(PluginBuilderConfig pluginBuilderConfig, Element homeViewExtension) {
     HomeView homeView = null;
     if (homeViewExtension != null) {
       homeView = new HomeView();
       homeView.navigationId = XmlUtils.getAttributeValue(homeViewExtension, "id");
       homeView.navigationVisible = true;  // Home view is always visible

       // extract the uri for the last <object> declared
       Element objElement = XmlUtils.getLastChildElementNode(homeViewExtension, "object");
       homeView.uri = PluginMigrationUtils.getUri(pluginBuilderConfig.getManifest(), objElement);
     }
     return homeView;
   }

}
