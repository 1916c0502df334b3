/*
 * Derives display properties for an Auto Deploy rule from two inputs: the rule's spec and the
 * active rule set's spec. Each nested class is a DerivedProperty that names its single input key
 * in getInputPropertyNames and then reads that same key back from the holder in getValue, so the
 * two must stay in step. Five classes either pick one reference out of the spec's item list or
 * pass its pattern list through. PatternInfoList groups patterns by attribute into labelled
 * entries, and ActiveOrder and IsActive locate the rule in the active rule set. The string
 * constants are the property keys shared by these classes and the descriptors.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.vmware.vim.binding.rbd.PxeProfile;
import com.vmware.vim.binding.rbd.Rule;
import com.vmware.vim.binding.rbd.RuleSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.h5.autodeploy.rule.RulePatternInfo;
import com.vmware.vsphere.client.h5.autodeploy.util.AutoDeployUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RuleProperties {
   /**
    * Written to only by PatternInfoList, when a pattern's attribute has no resource key.
    */
   private static final Log _logger = LogFactory.getLog(RuleProperties.class);
   /**
    * RULE_SPEC_PROP and ACTIVE_RULE_SET_SPEC_PROP are the only keys that the derived classes below
    * read as inputs.
    */
   public static final String RULE_NAME_PROP = "name";
   public static final String RULE_SPEC_PROP = "ruleSpec";
   public static final String RULE_LCM_CLUSTER_PROP = "isLocationLcmCluster";
   public static final String ACTIVE_RULE_SET_SPEC_PROP = "ruleSet";
   public static final String RULE_IMAGE_PROFILE_PROP = "imageProfile";
   public static final String RULE_HOST_PROFILE_PROP = "hostProfile";
   public static final String RULE_LOCATION_PROP = "location";
   public static final String RULE_SCRIPT_BUNDLE_PROP = "scriptBundle";
   public static final String RULE_PATTERN_LIST_PROP = "patternList";
   public static final String RULE_PATTERN_INFO_LIST_PROP = "patternInfoList";
   public static final String RULE_ACTIVE_ORDER_PROP = "activeOrder";
   public static final String RULE_IS_ACTIVE_PROP = "isActive";
   public static final String RULE_IMAGE_PROFILE_NAME_PROP = "imageProfileName";
   public static final String RULE_HOST_PROFILE_NAME_PROP = "hostProfileName";
   public static final String RULE_LOCATION_NAME_PROP = "locationName";
   public static final String RULE_CM_CLUSTER_LOCATION_PROP = "isLocationConfigManagerCluster";
   public static final String RULE_SCRIPT_BUNDLE_NAME_PROP = "scriptBundleName";

   /**
    * Each descriptor is built from a property name and one of the reference-valued keys above. The
    * image profile, host profile, location and script bundle descriptors use "name", while
    * IS_CONFIG_MANAGER_CLUSTER_DESCRIPTOR pairs "isClusterCMEnabled" with the location key.
    */
   public static final RelatedProperty RULE_IMAGE_PROFILE_NAME_DESCRIPTOR =
         new RelatedProperty("name", RULE_IMAGE_PROFILE_PROP);

   public static final RelatedProperty RULE_HOST_PROFILE_NAME_DESCRIPTOR =
         new RelatedProperty("name", RULE_HOST_PROFILE_PROP);

   public static final RelatedProperty RULE_LOCATION_NAME_DESCRIPTOR =
         new RelatedProperty("name", RULE_LOCATION_PROP);

   public static final RelatedProperty IS_CONFIG_MANAGER_CLUSTER_DESCRIPTOR =
         new RelatedProperty("isClusterCMEnabled", RULE_LOCATION_PROP);

   public static final RelatedProperty RULE_SCRIPT_BUNDLE_NAME_DESCRIPTOR =
         new RelatedProperty("name", RULE_SCRIPT_BUNDLE_PROP);

   /**
    * Returns the first item in the rule spec's item list whose managed-object type equals the
    * simple name of PxeProfile, or null when none matches; later matches are ignored. The spec and
    * its item list are dereferenced without a null check, so the holder must supply a spec with a
    * non-null itemList.
    */
   public static class ImageProfile extends DerivedProperty<ManagedObjectReference> {
      @Override
      public String[] getInputPropertyNames() {
         return new String[] { RULE_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule, BasePropertyHolder holder) {
         Rule.RuleSpec ruleSpec = (Rule.RuleSpec) holder.getInput(RULE_SPEC_PROP);
         for (ManagedObjectReference item : ruleSpec.itemList) {
            if (PxeProfile.class.getSimpleName().equals(item.getType())) {
               return item;
            }
         }
         return null;
      }
   }

   /**
    * Uses the same first-match scan as ImageProfile, but matches the simple name of the vim
    * HostProfile class. The fully qualified name is needed because this nested class is also
    * called HostProfile.
    */
   public static class HostProfile extends DerivedProperty<ManagedObjectReference> {
      @Override
      public String[] getInputPropertyNames() {
         return new String[] { RULE_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule, BasePropertyHolder holder) {
         final String hostProfileType =
               com.vmware.vim.binding.vim.profile.host.HostProfile.class.getSimpleName();
         Rule.RuleSpec ruleSpec = (Rule.RuleSpec) holder.getInput(RULE_SPEC_PROP);
         for (ManagedObjectReference item : ruleSpec.itemList) {
            if (hostProfileType.equals(item.getType())) {
               return item;
            }
         }
         return null;
      }
   }

   /**
    * Unlike the type-name scans, this class delegates the match test to
    * AutoDeployUtil.isValidRuleLocationItem; the first item it accepts is returned, otherwise
    * null.
    */
   public static class Location extends DerivedProperty<ManagedObjectReference> {
      @Override
      public String[] getInputPropertyNames() {
         return new String[] { RULE_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule, BasePropertyHolder holder) {
         Rule.RuleSpec ruleSpec = (Rule.RuleSpec) holder.getInput(RULE_SPEC_PROP);
         for (ManagedObjectReference item : ruleSpec.itemList) {
            if (AutoDeployUtil.isValidRuleLocationItem(item)) {
               return item;
            }
         }
         return null;
      }
   }

   /**
    * Matches on the simple name of the rbd ScriptBundle class, qualified because this nested class
    * shares that name; otherwise it is the same first-match scan.
    */
   public static class ScriptBundle extends DerivedProperty<ManagedObjectReference> {
      @Override
      public String[] getInputPropertyNames() {
         return new String[] { RULE_SPEC_PROP };
      }

      @Override
      public Object getValue(ManagedObjectReference rule, BasePropertyHolder holder) {
         Rule.RuleSpec ruleSpec = (Rule.RuleSpec) holder.getInput(RULE_SPEC_PROP);
         String scriptBundleType =
               com.vmware.vim.binding.rbd.ScriptBundle.class.getSimpleName();
         for (ManagedObjectReference item : ruleSpec.itemList) {
            if (scriptBundleType.equals(item.getType())) {
               return item;
            }
         }
         return null;
      }
   }

   /**
    * Passes the spec's raw pattern array through unchanged, including a null array.
    */
   public static class PatternList extends DerivedProperty<ManagedObjectReference> {
      @Override
      public String[] getInputPropertyNames() {
         return new String[] { RULE_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule, BasePropertyHolder holder) {
         Rule.RuleSpec ruleSpec = (Rule.RuleSpec) holder.getInput(RULE_SPEC_PROP);
         return ruleSpec.patternList;
      }
   }

   /**
    * Builds one RulePatternInfo per distinct attribute, labelled through the injected map from
    * attribute names to resource keys.
    */
   public static class PatternInfoList extends DerivedProperty<ManagedObjectReference> {
      private static final String MULTI_VALUE_PATTERN_DELIMITER = ",";
      private static final String PATTERN_WRAPPER = "'";

      /**
       * Maps an attribute name to its key in the autodeployservice resource bundle; attributes
       * missing from it fall back to their raw name.
       */
      private final Map<String, String> _knownSupportedAttributes;

      public PatternInfoList(Map<String, String> knownSupportedAttributes) {
         _knownSupportedAttributes = knownSupportedAttributes;
      }

      @Override
      public String[] getInputPropertyNames() {
         return new String[] { RULE_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule, BasePropertyHolder holder) {
         Rule.RuleSpec ruleSpec = (Rule.RuleSpec) holder.getInput(RULE_SPEC_PROP);
         Rule.Pattern[] patternList = ruleSpec.patternList;

         Map<String, RulePatternInfo> patternsInfo = new HashMap<>();
         // A null or empty pattern array yields an empty result array, never null.
         if (patternList != null && patternList.length > 0) {
            for (int i = 0; i < patternList.length; i++) {
               // The first pattern for an attribute creates its entry with label, type and
               // formatted value; each later pattern appends a comma and its own formatted value.
               // Example: (vendor, "A") followed by (vendor, "B,C") gives the vendor pattern
               // A,'B,C'. The type kept is the one from the first pattern seen.
               RulePatternInfo patternInfo = patternsInfo.get(patternList[i].attribute);

               if (patternInfo == null) {
                  patternInfo = createRulePatternInfo(patternList[i]);
                  patternsInfo.put(patternList[i].attribute, patternInfo);
               } else {
                  patternInfo.pattern +=
                        MULTI_VALUE_PATTERN_DELIMITER
                              + formatPattern(patternList[i].pattern);
               }

            }
         }

         // Entries come from a HashMap, so their order does not follow the order of the patterns
         // in the spec.
         return patternsInfo.values().toArray(new RulePatternInfo[0]);
      }

      private RulePatternInfo createRulePatternInfo(Rule.Pattern pattern) {
         RulePatternInfo patternInfo = new RulePatternInfo();
         patternInfo.label = getLocalizedAttributeName(pattern.attribute);
         patternInfo.attribute = pattern.attribute;
         patternInfo.type = pattern.type;
         patternInfo.pattern = formatPattern(pattern.pattern);
         return patternInfo;
      }

      /**
       * Looks the label up in the autodeployservice bundle through RulePropertyProvider's class
       * loader. An unknown attribute is logged as a warning and shown by its raw name, following
       * the same rule as RulePropertyProvider.
       */
      private String getLocalizedAttributeName(String attribute) {
         String label;
         if (_knownSupportedAttributes.containsKey(attribute)) {
            String key = _knownSupportedAttributes.get(attribute);
            label = ResourceUtil.getString("autodeployservice", key,
                  RulePropertyProvider.class.getClassLoader());

         } else {
            label = attribute;
            _logger.warn(String.format("Rule attribute '%s' is unknown to the client.",
                  attribute));
         }
         return label;
      }

      /**
       * Quotes only values that contain the delimiter, so a joined list can still be split. Any
       * single quote inside is doubled first, then the whole value is wrapped. Example: o'k,x
       * becomes 'o''k,x', while o'k stays o'k. The pattern must not be null, since contains is
       * called on it.
       */
      private String formatPattern(String pattern) {
         if (pattern.contains(MULTI_VALUE_PATTERN_DELIMITER)) {
            String formattedPattern = pattern;
            if (pattern.contains(PATTERN_WRAPPER)) {
               formattedPattern = pattern.replace(PATTERN_WRAPPER, PATTERN_WRAPPER
                     + PATTERN_WRAPPER);
            }
            return PATTERN_WRAPPER + formattedPattern + PATTERN_WRAPPER;
         }

         return pattern;
      }

   }

   /**
    * Gives the rule's 1-based position in the active rule set's rule list, found by equals on the
    * reference. The -1 that indexOf returns for a missing rule becomes 0, so 0 means not active; a
    * rule at index 2 yields 3. A null rule-set spec is treated as an empty list, which gives 0.
    */
   public static class ActiveOrder extends DerivedProperty<ManagedObjectReference> {
      @Override
      public String[] getInputPropertyNames() {
         return new String[] { ACTIVE_RULE_SET_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule, BasePropertyHolder holder) {
         RuleSet.RuleSetSpec activeRuleSetSpec =
               (RuleSet.RuleSetSpec) holder.getInput(ACTIVE_RULE_SET_SPEC_PROP);
         ManagedObjectReference[] ruleList =
               activeRuleSetSpec != null ? activeRuleSetSpec.ruleList
                     : new ManagedObjectReference[0];
         return ArrayUtils.indexOf(ruleList, rule) + 1;
      }
   }

   /**
    * True when the active rule set's rule list contains the rule reference; with no rule-set spec
    * the list is empty and the result is false. It is true exactly when ActiveOrder is non-zero,
    * since both match by equals.
    */
   public static class IsActive extends DerivedProperty<ManagedObjectReference> {
      @Override
      public String[] getInputPropertyNames() {
         return new String[] { ACTIVE_RULE_SET_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule, BasePropertyHolder holder) {
         RuleSet.RuleSetSpec activeRuleSetSpec =
               (RuleSet.RuleSetSpec) holder.getInput(ACTIVE_RULE_SET_SPEC_PROP);
         ManagedObjectReference[] ruleList =
               activeRuleSetSpec != null ? activeRuleSetSpec.ruleList
                     : new ManagedObjectReference[0];
         return ArrayUtils.contains(ruleList, rule);
      }
   }
}
