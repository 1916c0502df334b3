/*
 * Converts the raw OptionValue settings of a vCenter server into DynamicObject trees grouped by
 * section, using the section-to-keys tables of VcServerSettingsInfo. Both build methods first
 * index the settings in a case-insensitive lookup that is rebuilt on every call. They then emit
 * one NameValuePair per expected key, and a key without a matching setting gets a null value. The
 * advancedSettings section is handled differently: it holds every setting key not listed as basic.
 */
package com.vmware.vsphere.client.folder;

import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.util.ArrayUtil;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * Builds the vc server settings data in the format defined with
 * VcServerSettingsInfo.
 * 
 * @see {@link VcServerSettingsInfo}
 */
public class VcServerSettingsDataBuilder {

   /**
    * Case-insensitive order lets lookups match keys in any case, and keys differing only in case
    * collapse into one entry. Example: settings "a.b"=1 then "A.B"=2 leave one entry, keyed "a.b"
    * with value 2.
    */
   private static final Comparator<String> vcSettingsKeyComparator = new Comparator<String>() {
      @Override
      public int compare(String str1, String str2) {
         return str1.compareToIgnoreCase(str2);
      }
   };

   /**
    * Set once by the constructor; a null or empty array makes both build methods return null.
    */
   private OptionValue[] _settings;

   /**
    * Creates a lookup table where the setting key is used to lookup the setting value.
    */
   private static TreeMap<String, Object> createVcSettingsLookup(OptionValue[] settings) {
      TreeMap<String, Object> settingsLookup = new TreeMap<String, Object>(vcSettingsKeyComparator);

      for (OptionValue optionValue : settings) {
         settingsLookup.put(optionValue.key, optionValue.value);
      }
      return settingsLookup;
   }

   public VcServerSettingsDataBuilder(OptionValue[] settings) {
      this._settings = settings;
   }

   /**
    * Builds one top-level property per section of SETTINGS_BY_SECTIONS, in that map's key
    * iteration order, each wrapping a nested object with that section's keys.
    */
   public DynamicObject buildVcSettingsData() {

      if (ArrayUtil.isNullOrEmpty(_settings)) {
         return null;
      }

      TreeMap<String, Object> vcSettingsLookup = createVcSettingsLookup(_settings);

      DynamicObject vcSettings = new DynamicObject();
      vcSettings.type = "type://vcServer/settings";
      int sectionsCount = VcServerSettingsInfo.SETTINGS_BY_SECTIONS.keySet().size();
      vcSettings.properties = new NameValuePair[sectionsCount];

      int sectionIndex = 0;
      for (String sectionKey : VcServerSettingsInfo.SETTINGS_BY_SECTIONS.keySet()) {
         String[] settingsKeys = VcServerSettingsInfo.SETTINGS_BY_SECTIONS.get(sectionKey);
         DynamicObject vcSectionSettings = new DynamicObject();
         vcSectionSettings.properties = new NameValuePair[settingsKeys.length];
         
         int propIndex = 0;
         for (String key : settingsKeys) {
            // A key the section expects but the settings lack still gets a pair with a null value,
            // so each section object has exactly as many properties as its key list.
            Object prop = vcSettingsLookup.get(key);
            vcSectionSettings.properties[propIndex] = new NameValuePair(key, prop);
            ++propIndex;
         }
         vcSettings.properties[sectionIndex] = new NameValuePair(sectionKey, vcSectionSettings);
         ++sectionIndex;
      }

      return vcSettings;
   }
   
   /**
    * Builds the settings for a specific section 
    */
   public DynamicObject buildVcSectionSettings(String section) {
      if (ArrayUtil.isNullOrEmpty(_settings)) {
         return null;
      }
      TreeMap<String, Object> vcSettingsLookup = createVcSettingsLookup(_settings);
      String[] settingsKeys = getSettingsKeysForSection(section, vcSettingsLookup);
      DynamicObject sectionSettings = new DynamicObject();
      sectionSettings.properties = new NameValuePair[settingsKeys.length];
      int propIndex = 0;
      for (String key : settingsKeys) {
         Object prop = vcSettingsLookup.get(key);
         sectionSettings.properties[propIndex] = new NameValuePair(key, prop);
         ++propIndex;
      }
      return sectionSettings;
   }
   
   /**
    * advancedSettings is derived from the lookup itself; any other section name is looked up in
    * the fixed table.
    */
   private String[] getSettingsKeysForSection(String section,
         TreeMap<String, Object> vcSettingsLookup) {
      String[] settingsKeys = new String[0];
      if ("advancedSettings".equals(section)) {
         settingsKeys = getAdvancedSettingsKeys(vcSettingsLookup);
      } else {
         settingsKeys = VcServerSettingsInfo.SETTINGS_BY_SECTIONS.get(section);
      }
      return settingsKeys;
   }
   
   /**
    * Gets the keys of all advanced settings
    */
   private String[] getAdvancedSettingsKeys(Map<String, Object> vcSettingsLookup) {
      // remove all basic settings
      for (String basicSettingKey : VcServerSettingsInfo.BASIC_SETTINGS) {
         // The lookup is built anew for each call, so removing entries here changes neither
         // _settings nor later calls; removal goes through the case-insensitive comparator, so
         // basic keys match in any case, and the remaining keys come out in case-insensitive
         // sorted order.
         vcSettingsLookup.remove(basicSettingKey);
      }
      String[] advancedSettingsKeys = vcSettingsLookup.keySet().toArray(
            new String[vcSettingsLookup.size()]);
      return advancedSettingsKeys;
   }
}
