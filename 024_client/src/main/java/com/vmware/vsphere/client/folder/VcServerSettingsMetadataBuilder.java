package com.vmware.vsphere.client.folder;

import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.option.ChoiceOption;
import com.vmware.vim.binding.vim.option.FloatOption;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.option.LongOption;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vim.option.OptionType;
import com.vmware.vim.binding.vim.option.StringOption;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.PropertyNodeDescriptor;
import com.vmware.vise.metadata.TypeNodeDescriptor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for converting the vCenter Server settings definitions returned
 * by OptionManager service to Web Client metadata model.
 *
 */
public class VcServerSettingsMetadataBuilder {

   /**
    * Resource lookups use this class's class loader, so the bundle must be visible to it.
    */
   private static final String RESOURCE_BUNDLE_NAME =
         "VCenterServerSettings";

   // //////////////////////////////////////////////////////////////////////////
   // Private helpers
   // //////////////////////////////////////////////////////////////////////////

   private static Map<String, OptionDef> createOptionDefsLookup(
         OptionDef[] options) {
      // If keys repeat, the last definition wins. Every element of options must be non-null.
      Map<String, OptionDef> optionsDeflookup = new HashMap<String, OptionDef>();
      for (OptionDef optionDef : options) {
         optionsDeflookup.put(optionDef.key, optionDef);
      }
      return optionsDeflookup;
   }

   /**
    * This removes every requested key from the map. That consumption is what leaves only unclaimed
    * options for the advanced section. A key absent from the map leaves a null slot at its
    * position.
    */
   private static OptionDef[] filterOptionDefs(
         Map<String, OptionDef> optionMap, String[] filterKeys) {
      OptionDef[] filteredOptionDefs = new OptionDef[filterKeys.length];
      int index = 0;

      for (String key : filterKeys) {
         filteredOptionDefs[index] = optionMap.get(key);
         optionMap.remove(key);
         index++;
      }

      return filteredOptionDefs;
   }

   private OptionDef[] _options;
   /**
    * The default of false makes the one-argument constructor produce read-only metadata.
    */
   private Boolean _allowEdit = false;

   /**
    * Creates a new VcServerSettingsMetadataBuilder with the provided option
    * definitions.
    * For editable metadata (i.e. allowEdit = true) please use
    * VcServerSettingsMetadataBuilder(OptionDef[] options, Boolean allowEdit)
    * @param options
    */
   public VcServerSettingsMetadataBuilder(OptionDef[] options) {
      _options = options;
   }

   /**
    * Creates a new VcServerSettingsMetadataBuilder with the provided option
    * definitions.
    * @param options
    */
   public VcServerSettingsMetadataBuilder(OptionDef[] options,
         Boolean allowEdit) {
      _options = options;
      _allowEdit = allowEdit;
   }

   /**
    * Builds Web Client metadata model for the vCeneter Server settings returned
    * by the Option Manager service.
    * @return
    */
   public TypeNodeDescriptor buildMetadata() {
      // When there are no options, the result is null rather than an empty descriptor.
      if (ArrayUtil.isNullOrEmpty(_options)) {
         return null;
      }

      TypeNodeDescriptor rootTypeDesc = new TypeNodeDescriptor();

      // Create one top level property per section
      int sectionsCount = VcServerSettingsInfo.TYPE_UID_BY_SECTIONS
            .keySet().size();
      // There is one slot per entry in TYPE_UID_BY_SECTIONS, nine in all. No advanced section is
      // built here.
      rootTypeDesc.properties = new PropertyNodeDescriptor[sectionsCount];

      // A single lookup is shared across all sections, so each section removes its own keys before
      // the next section runs.
      Map<String, OptionDef> optionsDefLookup =
            createOptionDefsLookup(_options);

      int sectionIndex = 0;
      for (String sectionKey : VcServerSettingsInfo.TYPE_UID_BY_SECTIONS
            .keySet()) {

         TypeNodeDescriptor typeDesc =
               buildSectionMetadata(sectionKey, optionsDefLookup);

         PropertyNodeDescriptor propDesc = new PropertyNodeDescriptor();
         propDesc.valueType = typeDesc;
         propDesc.name = sectionKey;
         propDesc.valueTypeName =
               VcServerSettingsInfo.TYPE_UID_BY_SECTIONS
                     .get(sectionKey);
         propDesc.title = getLocalizedString("vcServerSettings."
               + sectionKey);

         rootTypeDesc.properties[sectionIndex] = propDesc;

         sectionIndex++;
      }

      return rootTypeDesc;
   }

   /**
    * Builds Web Client metadata model for a single section of the vCeneter
    * Server settings. This allows populating a section with metadata dynamically
    * or on demand instead of returning all settings metadata.
    * @return
    */
   public TypeNodeDescriptor buildSectionMetadata(String sectionKey) {
      // Each call starts from a fresh lookup of all options. Keys removed by earlier calls do not
      // carry over.
      return buildSectionMetadata(sectionKey, null);
   }

   private TypeNodeDescriptor buildSectionMetadata(String sectionKey,
         Map<String, OptionDef> optionsDefLookup) {

      if (ArrayUtil.isNullOrEmpty(_options)) {
         return null;
      }

      if (optionsDefLookup == null) {
         optionsDefLookup = createOptionDefsLookup(_options);
      }

      // Get the array of keys for the specific options section
      String[] settingkeys =
            VcServerSettingsInfo.SETTINGS_BY_SECTIONS.get(sectionKey);

      // An unknown section key yields a descriptor with an empty property array, not null.
      OptionDef[] options = new OptionDef[0];

      if (settingkeys != null) {
         // Filter the options of interest for the current section
         options = filterOptionDefs(optionsDefLookup, settingkeys);
      } else if (VcServerSettingsInfo.ADVANCED_SETTINGS_KEY
            .equals(sectionKey)) {
         // All remaining options are advanced ones.
         options = optionsDefLookup.values().toArray(new OptionDef[0]);
      }

      TypeNodeDescriptor typeDesc = new TypeNodeDescriptor();
      typeDesc.properties = convertToMetadata(options);

      return typeDesc;
   }

   /**
    * Converts the array of option definition to Web Client metadata model.
    * @param options
    * @return
    */
   private PropertyNodeDescriptor[] convertToMetadata(OptionDef[] options) {

      // Properties keep the order of the section's key list. For the advanced section they follow
      // HashMap iteration order.
      PropertyNodeDescriptor[] metadata = new PropertyNodeDescriptor[options.length];

      int index = 0;
      for (OptionDef option : options) {
         if (option == null) {
            continue;
         }
         metadata[index] = new PropertyNodeDescriptor(
               convertToPropertyDescriptor(option));
         index++;
      }

      return Arrays.copyOf(metadata, index);
   }

   /**
    * Converts a single option definition to Web Client property decriptor.
    * Property descriptor declares the metadata for a property that describes
    * an managed object. If the user has no privileges, the property becomes
    * immutable - in this cases its value is readonly.
    * The property is also immutable if the option value is readonly.
    *
    * @param optionDef
    * @return
    */
   private PropertyDescriptor convertToPropertyDescriptor(OptionDef optionDef) {
      // A property is immutable when edit privilege is missing or when the option itself is
      // readonly.
      Boolean isImmutable = !_allowEdit || optionDef.optionType.valueIsReadonly;

      PropertyDescriptor propDesc = new PropertyDescriptor();
      propDesc.immutable = isImmutable;
      propDesc.name = optionDef.key;
      propDesc.title = getTitle(optionDef);
      propDesc.description = optionDef.summary;
      propDesc.valueTypeName = getType(optionDef.optionType);
      propDesc.staticValueSpace =
            StaticValueSpaceUtil.createFromOptionDef(optionDef);

      // All settings are optional.
      propDesc.isOptional = true;

      return propDesc;
   }

   private String getTitle(OptionDef optionDef) {
      String localizedTitle = getLocalizedString(optionDef.key);
      // This falls back to the server label when the bundle has no entry or an empty one.
      if (localizedTitle == null || localizedTitle.equals("")) {
         localizedTitle = optionDef.label;
      }
      return localizedTitle;
   }

   private String getType(OptionType optionType) {
      String propType = null;

      // ChoiceOption is shown as a string. Any other option type yields a null type name.
      if (optionType instanceof IntOption) {
         propType = "int";
      } else if (optionType instanceof LongOption) {
         propType = "long";
      } else if (optionType instanceof StringOption) {
         propType = "string";
      } else if (optionType instanceof BoolOption) {
         propType = "boolean";
      } else if (optionType instanceof FloatOption) {
         propType = "float";
      } else if (optionType instanceof ChoiceOption) {
         propType = "string";
      }

      return propType;
   }

   private String getLocalizedString(String key) {
      return ResourceUtil.getString(
            RESOURCE_BUNDLE_NAME, key, this.getClass().getClassLoader());
   }
}
