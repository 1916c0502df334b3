/*
 * Resolves localized labels and summaries for profile categories and components. The constructor
 * fills in each metadata entry's label and summary from the message catalog, writing them back
 * into the objects passed in. It also indexes the entries by key in two maps. The getters
 * lower-case the key before the lookup and return an empty string for any miss.
 */
package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.profile.ProfileCategoryMetadata;
import com.vmware.vim.binding.vim.profile.ProfileComponentMetadata;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class CategoryMetadataAdapter {

   /**
    * Returned by each of the four getters when a key is empty or unknown, or when its entry lacks
    * a label or summary.
    */
   public static final String EMPTY_LABEL = "";

   private ProfileCategoryMetadata[] _categoryMeta;
   private ProfileComponentMetadata[] _componentMeta;
   private final HashMap<String, ProfileCategoryMetadata> _categoryMap =
         new HashMap<String, ProfileCategoryMetadata>();
   private final HashMap<String, ProfileComponentMetadata> _componentMap =
         new HashMap<String, ProfileComponentMetadata>();

   /**
    * Both arrays are required: a null array throws NullPointerException before any field is set,
    * and an empty array just leaves its map empty.
    */
   public CategoryMetadataAdapter(ProfileCategoryMetadata[] categoryMeta,
         ProfileComponentMetadata[] componentMeta) {

      if (categoryMeta == null) {
         throw new NullPointerException("ProfileCategoryMetadata[] is null");
      }

      if (componentMeta == null) {
         throw new NullPointerException("ProfileComponentMetadata[] is null");
      }

      _categoryMeta = categoryMeta;
      _componentMeta = componentMeta;

      localizeCategoryMetadata();
      localizeComponentMetadata();

   }

   private void localizeComponentMetadata() {
      for (ProfileComponentMetadata meta : _componentMeta) {
         // Message keys are the catalog prefix plus ".label" or ".summary", formatted with the
         // entry's message arguments.
         String label =
               LocalizationUtil.getLocalizedMessage(
                     meta.id.messageCatalogKeyPrefix + ".label",
                     meta.id.messageArg);
         String summary =
               LocalizationUtil.getLocalizedMessage(
                     meta.id.messageCatalogKeyPrefix + ".summary",
                     meta.id.messageArg);
         // The localized text overwrites the fields on the caller's metadata object, so the arrays
         // passed in are changed too.
         meta.id.label = label;
         meta.id.summary = summary;
         String key = KeyUtil.getComponentMetaDataKey(meta);

         // If two entries produce the same key, the later one replaces the earlier in the map.
         _componentMap.put(key, meta);
      }
   }

   private void localizeCategoryMetadata() {
      for (ProfileCategoryMetadata meta : _categoryMeta) {
         String localizeLabel =
               LocalizationUtil.getLocalizedMessage(
                     meta.id.messageCatalogKeyPrefix + ".label",
                     meta.id.messageArg);
         String localizedSummary =
               LocalizationUtil.getLocalizedMessage(
                     meta.id.messageCatalogKeyPrefix + ".summary",
                     meta.id.messageArg);

         meta.id.label = localizeLabel;
         meta.id.summary = localizedSummary;

         String key = KeyUtil.getCategoryMetaDataKey(meta);
         _categoryMap.put(key, meta);
      }
   }

   public String getCategoryLabel(String key) {
      ProfileCategoryMetadata meta = getCategoryMeta(key);
      if (meta == null || meta.id == null || meta.id.label == null) {
         return EMPTY_LABEL;
      }

      return meta.id.label;
   }

   public String getCategorySummary(String key) {
      ProfileCategoryMetadata meta = getCategoryMeta(key);
      if (meta == null || meta.id == null || meta.id.summary == null) {
         return EMPTY_LABEL;
      }

      return meta.id.summary;
   }

   private ProfileCategoryMetadata getCategoryMeta(String key) {
      if (StringUtils.isEmpty(key)) {
         return null;
      }

      // Lookups lower-case the key, so an entry is found only if its map key is lower-case; for
      // example "Security" and "security" both hit an entry stored under "security".
      return _categoryMap.get(key.toLowerCase());
   }

   private ProfileComponentMetadata getComponentMeta(String key) {
      if (StringUtils.isEmpty(key)) {
         return null;
      }

      return _componentMap.get(key.toLowerCase());
   }

   public String getComponentLabel(String key) {
      ProfileComponentMetadata meta = getComponentMeta(key);
      if (meta == null || meta.id == null || meta.id.label == null) {
         return EMPTY_LABEL;
      }

      return meta.id.label;
   }

   public String getComponentSummary(String key) {
      ProfileComponentMetadata meta = getComponentMeta(key);
      if (meta == null || meta.id == null || meta.id.summary == null) {
         return EMPTY_LABEL;
      }

      return meta.id.summary;
   }

}
