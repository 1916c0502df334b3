/*
 * Turns the per-object-type extension elements of a legacy plugin manifest into one ObjectScope
 * per object type, holding a summary portlet, configure and monitor view categories and a menu of
 * modal actions. createModel walks each type's element list and routes each element by its
 * extendedPoint text to a setter that adds to, or replaces, one part of that type's scope. Menu
 * items are resolved by uid against the same type's ACTIONS elements. Elements with no handler are
 * gathered per type in an instance map and reported after the build, and scopes left with no part
 * set are dropped.
 */
package com.vmware.h5.sdk.plugin.migration.factory.impl;

import com.vmware.h5.sdk.plugin.migration.ExtensionType;
import com.vmware.h5.sdk.plugin.migration.error.PluginManifestError;
import com.vmware.h5.sdk.plugin.migration.factory.ModelFactory;
import com.vmware.h5.sdk.plugin.migration.model.ObjectScopes;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.h5.sdk.plugin.migration.utils.XmlUtils;
import com.vmware.vise.plugin.manifest.model.icon.SpriteSheetIconReference;
import com.vmware.vise.plugin.manifest.model.object.ObjectScope;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;
import com.vmware.vise.plugin.manifest.model.object.menu.Action;
import com.vmware.vise.plugin.manifest.model.object.menu.Menu;
import com.vmware.vise.plugin.manifest.model.object.menu.Modal;
import com.vmware.vise.plugin.manifest.model.object.size.PixelSize;
import com.vmware.vise.plugin.manifest.model.object.size.SpanSize;
import com.vmware.vise.plugin.manifest.model.object.summary.Portlet;
import com.vmware.vise.plugin.manifest.model.object.summary.Summary;
import com.vmware.vise.plugin.manifest.model.object.view.Category;
import com.vmware.vise.plugin.manifest.model.object.view.ObjectView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * ObjectScopes factory
 */
public class ObjectScopesModelFactory implements ModelFactory<ObjectScopes> {

   /**
    * Elements whose extendedPoint has no handler, grouped by object type. buildObjectScopes fills
    * it and logUnsupportedObjectExtensions reads it. Nothing in this class clears it, so its
    * entries stay for the life of the instance.
    */
   private Map<ObjectType, List<Element>> unsupportedObjectExtensions = new HashMap<>();

   @Override
   public ObjectScopes createModel(PluginBuilderConfig pluginBuilderConfig) {
      ObjectScopes objectScopes = new ObjectScopes();
      objectScopes.setObjectScopesMap(buildObjectScopes(pluginBuilderConfig));      
      // The report must come after the build, because only buildObjectScopes fills the map being
      // reported; calling it first would report nothing from this run.
      logUnsupportedObjectExtensions(pluginBuilderConfig, unsupportedObjectExtensions);

      return objectScopes;
   }

   /**
    * Creates the Object scopes Map data model
    * 
    * @param pluginBuilderConfig
    */
   private Map<ObjectType, ObjectScope> buildObjectScopes(PluginBuilderConfig pluginBuilderConfig) {
      Map<ObjectType, ObjectScope> objectScopesMap = new HashMap<>();
      Map<ObjectType, List<Element>> objectTypeExtensionsMap = pluginBuilderConfig.getObjectTypeExtensionsMap();
      // Each object type gets a fresh ObjectScope, and its elements are applied in list order.
      // Parts that are replaced (the summary) keep the last element, while parts that are added to
      // (category views, actions) keep the order. A type whose elements set none of the four parts
      // gets no entry, so the result may have fewer keys than the input map.
      for (Map.Entry<ObjectType, List<Element>> entry : objectTypeExtensionsMap.entrySet()) {
         ObjectScope objectScope = new ObjectScope();
         for (Element element : entry.getValue()) {
            populateObjectScopeViews(pluginBuilderConfig, objectScope, element, entry.getKey());
         }
         if (isObjectScopeValid(objectScope)) {
            objectScopesMap.put(entry.getKey(), objectScope);
         }
      }
      return objectScopesMap;
   }

   /**
    * Populate object scope Summary View, Category(ies) View and Action(s) View
    * to objectScope data model
    * 
    * @param pluginBuilderConfig
    * @param objectScope
    * @param element
    */
   private void populateObjectScopeViews(PluginBuilderConfig pluginBuilderConfig, ObjectScope objectScope, Element element, ObjectType objectType) {

      final String extendedPoint = XmlUtils.getChildElementNodeValue(element, "extendedPoint");

      // Category views and manage-setting views both feed the configure category, and actions
      // specs and solution menus both feed the menu. ACTIONS elements fall through untouched and
      // are not reported as unsupported, because setMenuActionsForHTMLSdkActions looks them up by
      // uid instead.
      if (ExtensionType.SUMMARY_VIEWS.matches(extendedPoint)) {
         setSummaryView(pluginBuilderConfig, objectScope, element);
      } else if (ExtensionType.CATEGORY_VIEWS.matches(extendedPoint)
            || ExtensionType.MANAGE_SETTING_VIEWS.matches(extendedPoint)) {
         setConfigureCategory(pluginBuilderConfig, objectScope, element);
      } else if (ExtensionType.MONITOR_VIEWS.matches(extendedPoint)) {
         setMonitorCategory(pluginBuilderConfig, objectScope, element);
      } else if (ExtensionType.ACTIONS_SPECS.matches(extendedPoint)
            || ExtensionType.SOLUTION_MENUS.matches(extendedPoint)) {
         setMenuActions(pluginBuilderConfig, objectScope, element, objectType);
      } else if (!ExtensionType.ACTIONS.matches(extendedPoint)) {
         // computeIfAbsent creates a type's list on its first unsupported element; later ones are
         // appended in the order they are met.
         unsupportedObjectExtensions.computeIfAbsent(objectType, o -> new ArrayList<Element>()).add(element);
      }
   }

   /**
    * Set the {@link Summary} on {@link ObjectScope}
    * 
    * @param pluginBuilderConfig
    * @param summaryViewExtension
    */
   private void setSummaryView(final PluginBuilderConfig pluginBuilderConfig, final ObjectScope objectScope,
         final Element summaryViewExtension) {
      // A new Summary is built on every call and assigned at the end, so with several summary
      // elements for one type only the last survives.
      Summary summary = new Summary();
      Portlet portlet = new Portlet();
      // The last <object> child holds the name, icon and URL. The name is saved as a locale key in
      // the plugin's default bundle, and that key becomes the portlet title.
      final Element objectEl = XmlUtils.getLastChildElementNode(summaryViewExtension, "object");
      final String title = PluginMigrationUtils.saveAndReturnLocaleKey(pluginBuilderConfig.getPluginDefaultBundleName(),
            pluginBuilderConfig.getResourceDefinition(),
            XmlUtils.getLastChildElementNodeValue(objectEl, "name"));
      final String icon = XmlUtils.getLastChildElementNodeValue(objectEl, "icon");
      // The icon is optional; when it is empty no icon is set on the portlet.
      if (!PluginMigrationUtils.isStringEmpty(icon)) {
         String iconResource = PluginMigrationUtils.saveAndReturnIconKey(pluginBuilderConfig.getPluginDefaultBundleName(),
               pluginBuilderConfig.getResourceDefinition(), icon);
         SpriteSheetIconReference spriteSheetIconRef = new SpriteSheetIconReference();
         spriteSheetIconRef.name = iconResource;
         portlet.setIcon(spriteSheetIconRef);
      }
      //supports both of URL and URI
      portlet.changeUri(PluginMigrationUtils.getUri(pluginBuilderConfig.getManifest(), objectEl));
      // createSpanSize returns null unless both height and width are present, and that null is
      // passed straight through as the size.
      portlet.changeSize(createSpanSize(summaryViewExtension));
      
      portlet.setTitleKey(title);
      summary.portlet = portlet;
      objectScope.summary = summary;
   }

   /**
    * Set the {@link Category} for Configure {@link ObjectView}(s) on
    * {@link ObjectScope}
    * 
    * @param pluginBuilderConfig
    * @param categoryViewExtension
    */
   private void setConfigureCategory(final PluginBuilderConfig pluginBuilderConfig, final ObjectScope objectScope,
         final Element categoryViewExtension) {
      // Handing over the current configure category lets createCategoryView append to it, so each
      // category or manage-setting element adds one view instead of replacing earlier ones.
      Category existingCategory = getExistingCategory(objectScope, true);
      Category category = createCategoryView(pluginBuilderConfig, existingCategory, categoryViewExtension);
      objectScope.configureCategory = category;
   }

   /**
    * Set the {@link Category} for Monitor {@link ObjectView}(s) on
    * {@link ObjectScope}
    * 
    * @param pluginBuilderConfig
    * @param categoryViewExtension
    */
   private void setMonitorCategory(final PluginBuilderConfig pluginBuilderConfig, final ObjectScope objectScope,
         final Element categoryViewExtension) {
      // Works like the configure case but against the monitor category, which is kept separately.
      Category existingCategory = getExistingCategory(objectScope, false);
      Category category = createCategoryView(pluginBuilderConfig, existingCategory, categoryViewExtension);
      objectScope.monitorCategory = category;
   }

   /**
    * true selects the configure category and false the monitor category; either may be null before
    * the first view of its kind arrives.
    */
   private Category getExistingCategory(ObjectScope objectScope, boolean isCategoryView) {
      return isCategoryView ? objectScope.configureCategory : objectScope.monitorCategory;
   }

   /**
    * Create a {@link Category} view
    * 
    * @param pluginBuilderConfig
    * @param category
    * @param categoryViewExtension
    * @return the updated or newly created category.
    */
   private Category createCategoryView(final PluginBuilderConfig pluginBuilderConfig, Category category,
         final Element categoryViewExtension) {

      final ObjectView[] objectViews;

      // Create new array by incrementing length of old one
      if (category != null) {
         ObjectView[] existingViews = category.getViews();
         int len = existingViews.length;
         // Example: a category holding 2 views gets a length-3 array with indexes 0 and 1 copied,
         // and the new view goes into index 2 further down.
         objectViews = new ObjectView[len + 1];
         System.arraycopy(existingViews, 0, objectViews, 0, len);
      } else {
         // With no existing category a new one is made, and its single slot receives the new view.
         category = new Category();
         objectViews = new ObjectView[1];
      }
      final ObjectView objectView = new ObjectView();
      final Element objectEl = XmlUtils.getLastChildElementNode(categoryViewExtension, "object");
      objectView.setLabelKey(
            PluginMigrationUtils.saveAndReturnLocaleKey(pluginBuilderConfig.getPluginDefaultBundleName(),
                  pluginBuilderConfig.getResourceDefinition(), XmlUtils.getLastChildElementNodeValue(objectEl, "name")));
      // The extension element's id attribute becomes the view's navigation id.
      objectView.setNavigationId(XmlUtils.getAttributeValue(categoryViewExtension, "id")); //$NON-NLS-1$ 
      
    //supports both of URL and URI
      objectView.setUri(PluginMigrationUtils.getUri(pluginBuilderConfig.getManifest(), objectEl));
      // In both branches the last slot is the one left empty for this view.
      objectViews[objectViews.length - 1] = objectView;
      // The grown array replaces the views, and the same Category object, existing or new, is
      // returned for the caller to assign.
      category.changeViews(objectViews);
      return category;
   }

   /**
    * Set the {@link Menu} actions on {@link ObjectScope}
    * 
    * @param pluginBuilderConfig
    * @param viseActionsExtension
    */
   private void setMenuActions(final PluginBuilderConfig pluginBuilderConfig, final ObjectScope objectScope,
         final Element viseActionsExtension, ObjectType objectType) {
      Menu menu = (objectScope).menu;
      List<Action> actionList = null;

      // Create a new Action list, starting from the existing actions,
      // if any.
      if (menu == null) {
         menu = new Menu();
         actionList = new ArrayList<>();
      } else {
         // Existing actions are copied into a mutable list so new ones are appended after them; a
         // null actions array starts an empty list.
         actionList = menu.actions == null ? new ArrayList<Action>() : new ArrayList<>(Arrays.asList(menu.actions));
      }
      final Element objectEl = XmlUtils.getLastChildElementNode(viseActionsExtension, "object");
      final Element actionsChildrenEl = XmlUtils.getChildElement(objectEl, "children");
      // A <children> element holds menu items that reference action specs by uid. Without it, the
      // object element itself is read as one action spec with a modal.
      if (actionsChildrenEl != null) {
         setMenuActionsForHTMLSdkActions(pluginBuilderConfig, actionList, actionsChildrenEl, objectType);
      } else {
         setMenuActionSpecForHTMLBridgeSdkAction(pluginBuilderConfig, actionList, objectEl);
      }
      // The menu is attached only when it holds at least one action. An element that yields none
      // therefore leaves an absent menu absent, and the scope can still fail isObjectScopeValid.
      if (!actionList.isEmpty()) {
         menu.actions = actionList.toArray(new Action[actionList.size()]);
         objectScope.menu = menu;
      }
   }

   /**
    * Set {@link Modal} data model from the action spec data
    * 
    * @param pluginBuilderConfig
    * @param actionList
    * @param actionSpecEl
    */
   private void setMenuActionSpecForHTMLBridgeSdkAction(PluginBuilderConfig pluginBuilderConfig, List<Action> actionList,
         Element actionSpecEl) {

      final Element modalEl = XmlUtils.getChildElement(actionSpecEl, "modal");
      // Without a <modal> child nothing is added to the list.
      if (modalEl != null) {
         Modal modal = new Modal();

         // Sets the Modal data
         final String actionUrl = XmlUtils.getLastChildElementNodeValue(modalEl, "url");
         final String size = XmlUtils.getLastChildElementNodeValue(modalEl, "size");

         modal.changeUri(PluginMigrationUtils.getUri(pluginBuilderConfig.getManifest(), actionUrl));
         // Boolean.valueOf gives true only for the text true in any letter case; a missing or
         // other value gives false.
         modal.changeClosable(Boolean.valueOf(XmlUtils.getLastChildElementNodeValue(modalEl, "closable")));
         // The same label is saved as a locale key twice, once here as the modal title and once
         // below as the action label.
         modal.changeTitleKey(
               PluginMigrationUtils.saveAndReturnLocaleKey(pluginBuilderConfig.getPluginDefaultBundleName(),
                     pluginBuilderConfig.getResourceDefinition(),
                     XmlUtils.getLastChildElementNodeValue(actionSpecEl, "label")));

         // An empty size yields null, and the modal's size is then left unset.
         PixelSize pixelSize = createPixelSize(size);
         if (pixelSize != null) {
            modal.changeSize(pixelSize);
         }

         final Action action = new Action<>(modal);
         action.changeLabelKey(PluginMigrationUtils.saveAndReturnLocaleKey(pluginBuilderConfig.getPluginDefaultBundleName(),
               pluginBuilderConfig.getResourceDefinition(), XmlUtils.getLastChildElementNodeValue(actionSpecEl, "label")));
         String iconReference = XmlUtils.getLastChildElementNodeValue(actionSpecEl, "icon");
         // The icon is optional and is stored as a sprite-sheet reference to the saved icon key.
         if (!PluginMigrationUtils.isStringEmpty(iconReference)) {
            SpriteSheetIconReference spriteSheetIconRef = new SpriteSheetIconReference();
            spriteSheetIconRef.name = PluginMigrationUtils.saveAndReturnIconKey(
                  pluginBuilderConfig.getPluginDefaultBundleName(), pluginBuilderConfig.getResourceDefinition(),
                  iconReference);
            action.changeIcon(spriteSheetIconRef);
         }
         actionList.add(action);
      }
   }

   /**
    * Set the {@link Action}(s) on {@link ObjectScope}
    * 
    * The referenced {@code <com.vmware.actionsfw.ActionSpec>} data is used for
    * creating the actions.
    * 
    * @param pluginBuilderConfig
    * @param actionList
    * @param actionReferencesEl
    * @param objectType
    */
   private void setMenuActionsForHTMLSdkActions(PluginBuilderConfig pluginBuilderConfig, List<Action> actionList,
         Element actionReferencesEl, ObjectType objectType) {

      /**
       * This will contain the list <com.vmware.actionsfw.ActionMenuItemSpec>
       * Tags.
       */
      final List<Element> actionArrayElements = XmlUtils.getChildElements(actionReferencesEl, "Array"); //$NON-NLS-1$
      final List<Element> actionMenuSpecReferences = new ArrayList<>();
      // Menu item specs are gathered from every <Array> child in document order, which becomes the
      // order of the resulting actions.
      for (final Element actionArrayElement : actionArrayElements) {
         actionMenuSpecReferences
               .addAll(XmlUtils.getChildElements(actionArrayElement, "com.vmware.actionsfw.ActionMenuItemSpec")); //$NON-NLS-1$
      }

      /**
       * Get the list of action extension elements of this object type
       */
      final Map<ObjectType, List<Element>> objectTypeExtensionsMap = pluginBuilderConfig.getObjectTypeExtensionsMap();
      // Specs are looked up only among this object type's own ACTIONS elements, taken from the
      // same map that buildObjectScopes iterates.
      final List<Element> actionEls = getActionElements(objectTypeExtensionsMap.get(objectType));

      for (final Element actionSpecsRef : actionMenuSpecReferences) {
         /**
          * Get the actions uid
          */
         String actionId = XmlUtils.getLastChildElementNodeValue(actionSpecsRef, "uid");

         /**
          * Find an actionspec tag that matches this.
          */
         Element actionSpecEl = getActionSpecElementById(actionEls, actionId);

         // A uid with no matching spec is skipped without being reported.
         if (actionSpecEl != null) {
            // The delegate's object root holds the dialog title, dialog size and action URL read
            // below.
            final Element rootEl = XmlUtils.getLastChildElementNode(actionSpecEl, "delegate", "object", "root");
            String className = XmlUtils.getLastChildElementNodeValue(actionSpecEl, "delegate",
                  "className"); //$NON-NLS-1$

            // Only these two delegate classes become a Modal. Any other class name, including a
            // missing one, is reported as an unsupported action and adds nothing to the list.
            if (!"com.vmware.vsphere.client.HtmlPluginModalAction".equals(className)
                  && !"com.vmware.vsphere.client.htmlbridge.HtmlActionDelegate".equals(className)) {
               addUnsupportedActionExtension(pluginBuilderConfig, objectType, actionSpecEl, className);
            } else {
               Modal modal = new Modal();
               String title = XmlUtils.getLastChildElementNodeValue(rootEl, "dialogTitle");//$NON-NLS-1$
               String size = XmlUtils.getLastChildElementNodeValue(rootEl, "dialogSize");//$NON-NLS-1$
               // A spec with neither a dialog title nor a dialog size is reported as unsupported.
               // Either one is enough to build the action, so a size-only spec still gets its
               // title key from whatever dialogTitle holds.
               if (PluginMigrationUtils.isStringEmpty(title) && PluginMigrationUtils.isStringEmpty(size)) {
                  addUnsupportedActionExtension(pluginBuilderConfig, objectType, actionSpecEl, className);
               } else {
                  final String actionUrl = XmlUtils.getLastChildElementNodeValue(rootEl, "actionUrl");
                  
                  //supports both of URL and URI
                
                  modal.changeUri(PluginMigrationUtils.getUri(pluginBuilderConfig.getManifest(), actionUrl));
                  modal.changeTitleKey(
                        PluginMigrationUtils.saveAndReturnLocaleKey(pluginBuilderConfig.getPluginDefaultBundleName(),
                              pluginBuilderConfig.getResourceDefinition(),
                              XmlUtils.getLastChildElementNodeValue(rootEl, "dialogTitle")));

                  PixelSize pixelSize = createPixelSize(size);
                  if (pixelSize != null) {
                     modal.changeSize(pixelSize);
                  }

                  // The action's label comes from the spec's own label, not from the dialog title.
                  final Action action = new Action<>(modal);
                  action.changeLabelKey(PluginMigrationUtils.saveAndReturnLocaleKey(
                        pluginBuilderConfig.getPluginDefaultBundleName(), pluginBuilderConfig.getResourceDefinition(),
                        XmlUtils.getLastChildElementNodeValue(actionSpecEl, "label")));

                  String iconReference = XmlUtils.getLastChildElementNodeValue(actionSpecEl, "icon");
                  // The icon is optional; without one the action keeps no icon.
                  if (!PluginMigrationUtils.isStringEmpty(iconReference)) {
                     SpriteSheetIconReference spriteSheetIconRef = new SpriteSheetIconReference();
                     spriteSheetIconRef.name = PluginMigrationUtils.saveAndReturnIconKey(
                           pluginBuilderConfig.getPluginDefaultBundleName(),
                           pluginBuilderConfig.getResourceDefinition(), iconReference);
                     action.changeIcon(spriteSheetIconRef);
                  }

                  actionList.add(action);
               }
            }
         }
      }
   }

   /**
    * Add the unsupported action extension entry to the builder map
    * 
    * @param pluginBuilderConfig
    * @param objectType
    * @param actionSpecEl
    * @param className
    */
   private void addUnsupportedActionExtension(PluginBuilderConfig pluginBuilderConfig, ObjectType objectType,
         Element actionSpecEl, String className) {
      // Each rejected spec is reported on its own under the ACTIONS extension name. The message is
      // formatted from the error's template with the ACTIONS name, the type's vSphere name and the
      // delegate class name, in that order.
      PluginManifestError error = PluginManifestError.ACTION_SPECS_UNSUPPORTED_ERR;
      String message = String.format(error.getMessage(), ExtensionType.ACTIONS.toString(), objectType.getVSphereName(),
            className);
      PluginMigrationUtils.addToUnsupportedExtensions(pluginBuilderConfig, ExtensionType.ACTIONS.toString(),
            objectType, message, error.getErrorCode(), Collections.singletonList(actionSpecEl));
   }

   /**
    * Filter and return list of ACTIONS extension
    * 
    * @param elements
    * @return
    */
   private List<Element> getActionElements(List<Element> elements) {
      List<Element> filteredActionElements = new ArrayList<>();
      for (Element element : elements) {
         String extendedPoint = XmlUtils.getChildElementNodeValue(element, "extendedPoint");
         // Uses an exact text comparison with the ACTIONS name, not the matches check used for
         // dispatch.
         if (extendedPoint.equals(ExtensionType.ACTIONS.toString())) {
            filteredActionElements.add(element);
         }
      }
      return filteredActionElements;
   }

   /**
    * Get the {@code <com.vmware.actionsfw.ActionSpec>} Element by id.
    * 
    * @param actionElements
    * @param actionId
    * @return
    */
   private Element getActionSpecElementById(List<Element> actionElements, String actionId) {
      // Searches the elements in list order and returns the first ActionSpec under object/actions
      // whose uid equals actionId, so a duplicate uid resolves to the earliest one. Elements
      // without an actions child are skipped, and null means no match.
      for (Element actionElement : actionElements) {
         final Element actionsEl = XmlUtils.getLastChildElementNode(actionElement, "object", "actions");
         if (actionsEl != null) {
            List<Element> actionSpecElements = XmlUtils.getChildElements(actionsEl, "com.vmware.actionsfw.ActionSpec");
            for (Element actionSpecEl : actionSpecElements) {
               if (actionId.equals(XmlUtils.getChildElementNodeValue(actionSpecEl, "uid"))) {
                  return actionSpecEl;
               }
            }
         }
      }
      return null;
   }

   private PixelSize createPixelSize(String dialogSize) {
      PixelSize pixelSize = null;
      // Parses a comma-separated width,height string: 600,400 gives width 600 and height 400, and
      // any parts after the second are ignored. An empty string returns null, while 600 with no
      // comma returns a PixelSize with neither field set. parseInt does not trim, so 600, 400
      // throws NumberFormatException.
      if (!PluginMigrationUtils.isStringEmpty(dialogSize)) {
         pixelSize = new PixelSize();
         String[] pixels = dialogSize.split(",");
         if (pixels.length >= 2) {
            pixelSize.changeWidth(Integer.parseInt(pixels[0]));
            pixelSize.changeHeight(Integer.parseInt(pixels[1]));
         }
      }
      return pixelSize;
   }

   private SpanSize createSpanSize(final Element summaryViewExtension) {
      String height = XmlUtils.getLastChildElementNodeValue(summaryViewExtension, "object", "size", "height");
      String width = XmlUtils.getLastChildElementNodeValue(summaryViewExtension, "object", "size", "width");
      SpanSize spanSize = null;
      // Both object/size/height and object/size/width must be present, otherwise null is returned.
      // For example, height 2 and width 1 give a 2-by-1 SpanSize, and non-numeric text makes
      // parseInt throw.
      if (!PluginMigrationUtils.isStringEmpty(height) && !PluginMigrationUtils.isStringEmpty(width)) {
         spanSize = new SpanSize();
         spanSize.changeHeight(Integer.parseInt(height));
         spanSize.changeWidth(Integer.parseInt(width));
      }
      return spanSize;
   }

   /**
    * Logs the info message for unsupported object extensions
    * 
    * @param pluginBuilderConfig
    * @param unsupportedObjectExtensions
    */
   private void logUnsupportedObjectExtensions(final PluginBuilderConfig pluginBuilderConfig,
         Map<ObjectType, List<Element>> unsupportedObjectExtensions) {
      unsupportedObjectExtensions.entrySet().stream().forEach(entry -> {
         ObjectType objectType = entry.getKey();
         String folderType = (String) objectType.getMetadata().get("folderType");
         // The report name is the type's vSphere name, followed by a dash and the folderType
         // metadata when that is set: name X with folderType Y gives X - Y.
         StringBuilder typeBuilder = new StringBuilder(objectType.getVSphereName());
         if (folderType != null) {
            typeBuilder.append(" - ").append(folderType);
         }
         String name = typeBuilder.toString();
         // Because the name is part of the extension key, types that differ only by folderType are
         // reported separately.
         String extensionInfo = String.format("unsupported-object-extensions-%s", name);
         PluginManifestError error = PluginManifestError.OBJECT_EXTENSIONS_UNSUPPORTED_ERR;
         String message = String.format(error.getMessage(), name);
         // All of one type's unsupported elements go into a single report entry.
         PluginMigrationUtils.addToUnsupportedExtensions(pluginBuilderConfig, extensionInfo, objectType, message,
               error.getErrorCode(), entry.getValue());
      });
   }

   private boolean isObjectScopeValid(ObjectScope objectScope) {
      if (objectScope == null) {
         return false;
      }
      // A scope counts only if at least one of the configure category, monitor category, menu or
      // summary was set.
      if (objectScope.configureCategory == null && objectScope.monitorCategory == null && objectScope.menu == null
            && objectScope.summary == null) {
         return false;
      }
      return true;
   }
}
