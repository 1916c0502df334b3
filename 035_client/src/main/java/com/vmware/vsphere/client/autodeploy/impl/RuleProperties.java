/*
 * Defines the property names used for Auto Deploy rules and the DerivedProperty classes that
 * compute rule values from inputs in a BasePropertyHolder. Each class lists its inputs in
 * getInputPropertyNames, and getValue reads them back with holder.getInput under those same keys,
 * so the two must stay in step. Most classes read the rule spec: four scan its item list for the
 * first reference of a wanted kind, PatternList returns its patterns as they are, and
 * PatternInfoList groups them by attribute with localized labels. ActiveOrder and IsActive instead
 * look the rule reference up in the active rule set spec.
 */
package com.vmware.vsphere.client.autodeploy.impl;

import com.vmware.vim.binding.rbd.PxeProfile;
import com.vmware.vim.binding.rbd.Rule.Pattern;
import com.vmware.vim.binding.rbd.Rule.RuleSpec;
import com.vmware.vim.binding.rbd.RuleSet.RuleSetSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.autodeploy.rule.RulePatternInfo;
import com.vmware.vsphere.client.autodeploy.util.AutoDeployUtil;
import com.vmware.vsphere.client.h5.autodeploy.impl.RelatedProperty;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RuleProperties {

   private static final Log _logger = LogFactory.getLog(RuleProperties.class);

   // Input properties of a rule. The derived properties below are
   // calculated from these.
   public static final String RULE_NAME_PROP = "name";
   public static final String RULE_SPEC_PROP = "ruleSpec";
   public static final String ACTIVE_RULE_SET_SPEC_PROP = "ruleSet";

   // Internal. The following constants are used internally.
   public static final String RULE_IMAGE_PROFILE_PROP = "imageProfile";
   public static final String RULE_HOST_PROFILE_PROP = "hostProfile";
   public static final String RULE_LOCATION_PROP = "location";
   public static final String RULE_SCRIPT_BUNDLE_PROP = "scriptBundle";
   public static final String RULE_PATTERN_LIST_PROP = "patternList";
   public static final String RULE_PATTERN_INFO_LIST_PROP = "patternInfoList";
   public static final String RULE_ACTIVE_ORDER_PROP = "activeOrder";
   public static final String RULE_IS_ACTIVE_PROP = "isActive";

   // Derived properties. The following constants represent properties that are
   // calculated
   // based on the related properties.
   public static final String RULE_IMAGE_PROFILE_NAME_PROP = "imageProfileName";
   public static final String RULE_HOST_PROFILE_NAME_PROP = "hostProfileName";
   public static final String RULE_LOCATION_NAME_PROP = "locationName";
   public static final String RULE_SCRIPT_BUNDLE_NAME_PROP = "scriptBundleName";
   /**
    * Each descriptor pairs the property "name" with one of the internal reference properties
    * above, one for each of the four ...NAME_PROP constants.
    */
   public static final RelatedProperty RULE_IMAGE_PROFILE_NAME_DESCRIPTOR = new RelatedProperty(
         "name", RULE_IMAGE_PROFILE_PROP);
   public static final RelatedProperty RULE_HOST_PROFILE_NAME_DESCRIPTOR = new RelatedProperty(
         "name", RULE_HOST_PROFILE_PROP);
   public static final RelatedProperty RULE_LOCATION_NAME_DESCRIPTOR = new RelatedProperty(
         "name", RULE_LOCATION_PROP);
   public static final RelatedProperty RULE_SCRIPT_BUNDLE_NAME_DESCRIPTOR = new RelatedProperty(
         "name", RULE_SCRIPT_BUNDLE_PROP);

   public static class ImageProfile extends
         DerivedProperty<ManagedObjectReference> {

      @Override
      public String[] getInputPropertyNames() {
         return new String[] { RULE_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule,
            BasePropertyHolder holder) {
         // The first item whose type string equals the simple name "PxeProfile" is returned, so
         // later matching items are ignored; null means the spec holds no such item.
         RuleSpec ruleSpec = (RuleSpec) holder.getInput(RULE_SPEC_PROP);
         for (ManagedObjectReference item : ruleSpec.itemList) {
            if (PxeProfile.class.getSimpleName().equals(item.getType())) {
               return item;
            }
         }
         return null;
      }
   }

   public static class HostProfile extends
         DerivedProperty<ManagedObjectReference> {

      @Override
      public String[] getInputPropertyNames() {
         return new String[] { RULE_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule,
            BasePropertyHolder holder) {
         // Fully qualified because inside this nested class the simple name HostProfile refers to
         // the nested class itself, not to the binding type.
         String hostProfileType =
               com.vmware.vim.binding.vim.profile.host.HostProfile.class.getSimpleName();
         RuleSpec ruleSpec = (RuleSpec) holder.getInput(RULE_SPEC_PROP);
         for (ManagedObjectReference item : ruleSpec.itemList) {
            if (hostProfileType.equals(item.getType())) {
               return item;
            }
         }
         return null;
      }
   }

   public static class Location extends DerivedProperty<ManagedObjectReference> {

      @Override
      public String[] getInputPropertyNames() {
         return new String[] { RULE_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule,
            BasePropertyHolder holder) {
         RuleSpec ruleSpec = (RuleSpec) holder.getInput(RULE_SPEC_PROP);
         for (ManagedObjectReference item : ruleSpec.itemList) {
            // Which items count as a location is decided by AutoDeployUtil; as with the other
            // scans, the first accepted item wins and null means none matched.
            if (AutoDeployUtil.isValidRuleLocationItem(item)) {
               return item;
            }
         }
         return null;
      }
   }

   public static class ScriptBundle extends
         DerivedProperty<ManagedObjectReference> {

      @Override
      public String[] getInputPropertyNames() {
         return new String[] { RULE_SPEC_PROP };
      }

      @Override
      public Object getValue(ManagedObjectReference rule,
            BasePropertyHolder holder) {
         RuleSpec ruleSpec = (RuleSpec) holder.getInput(RULE_SPEC_PROP);
         // Fully qualified for the same reason as in HostProfile: the simple name ScriptBundle
         // here means this nested class.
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

   public static class PatternList extends
         DerivedProperty<ManagedObjectReference> {

      @Override
      public String[] getInputPropertyNames() {
         return new String[] { RULE_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule,
            BasePropertyHolder holder) {
         RuleSpec ruleSpec = (RuleSpec) holder.getInput(RULE_SPEC_PROP);
         // The spec's own pattern array is returned and may be null; PatternInfoList below gives
         // the grouped, labelled form.
         return ruleSpec.patternList;
      }
   }

   public static class PatternInfoList extends
         DerivedProperty<ManagedObjectReference> {
      private static final String MULTI_VALUE_PATTERN_DELIMITER = ",";
      /**
       * Maps a rule attribute name to its resource key in the "autodeployservice" bundle;
       * attributes missing from it are shown by their raw name.
       */
      private final Map<String, String> _knownSupportedAttributes;

      public PatternInfoList(Map<String, String> knownSupportedAttributes) {
         this._knownSupportedAttributes = knownSupportedAttributes;
      }

      @Override
      public String[] getInputPropertyNames() {
         return new String[] { RULE_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule,
            BasePropertyHolder holder) {
         RuleSpec ruleSpec = (RuleSpec) holder.getInput(RULE_SPEC_PROP);
         Pattern[] patternList = ruleSpec.patternList;

         Map<String, RulePatternInfo> patternsInfo =
               new HashMap<String, RulePatternInfo>();

         if (patternList != null && patternList.length > 0) {
            for (int i = 0; i < patternList.length; i++) {
               RulePatternInfo patternInfo =
                     patternsInfo.get(patternList[i].attribute);
               if (patternInfo == null) {
                  patternInfo = createRulePatternInfo(patternList[i]);
                  patternsInfo.put(patternList[i].attribute, patternInfo);
               } else {
                  // If the given pattern attribute already exists, we should
                  // aggregate
                  // that attributes pattern values into one entity. So, parse
                  // the value
                  // as a multi-value pattern.
                  patternInfo.pattern =
                        patternInfo.pattern
                              + MULTI_VALUE_PATTERN_DELIMITER
                              + patternList[i].pattern;
               }
            }
         }
         // The result follows HashMap order, so entries need not appear in the order of the spec's
         // patterns.
         return patternsInfo.values().toArray(new RulePatternInfo[] {});
      }

      private RulePatternInfo createRulePatternInfo(Pattern pattern) {
         RulePatternInfo patternInfo = new RulePatternInfo();
         patternInfo.label = getLocalizedAttributeName(pattern.attribute);
         patternInfo.attribute = pattern.attribute;
         patternInfo.type = pattern.type;
         patternInfo.pattern = pattern.pattern;
         return patternInfo;
      }

      private String getLocalizedAttributeName(String attribute) {
         String label;
         // Same lookup as in RulePropertyProvider and from the same bundle, loaded through that
         // class's loader; an unknown attribute logs a warning on every call.
         if (_knownSupportedAttributes.containsKey(attribute)) {
            String key = _knownSupportedAttributes.get(attribute);
            label =
                  ResourceUtil.getString(
                        "autodeployservice",
                        key,
                        RulePropertyProvider.class.getClassLoader());
         } else {
            label = attribute;
            _logger.warn(String.format(
                  "Rule attribute '%s' is unknown to the client.", attribute));
         }
         return label;
      }
   }

   // Returns the current position(1-based) of a rule in the active ruleset
   public static class ActiveOrder extends
         DerivedProperty<ManagedObjectReference> {

      @Override
      public String[] getInputPropertyNames() {
         return new String[] { ACTIVE_RULE_SET_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule,
            BasePropertyHolder holder) {
         RuleSetSpec activeRuleSetSpec =
               (RuleSetSpec) holder.getInput(ACTIVE_RULE_SET_SPEC_PROP);

         // A missing rule set spec is treated as an empty list. ArrayUtils.indexOf returns -1 for
         // a rule that is absent or for a null list, so the result is 0 for an inactive rule; a
         // rule at index 2 gives 3.
         ManagedObjectReference[] ruleList =
               (activeRuleSetSpec != null) ? activeRuleSetSpec.ruleList
                     : new ManagedObjectReference[0];
         return ArrayUtils.indexOf(ruleList, rule) + 1;
      }
   }

   // Returns true if the rule is present in the active ruleset, false otherwise
   public static class IsActive extends
         DerivedProperty<ManagedObjectReference> {

      @Override
      public String[] getInputPropertyNames() {
         return new String[] { ACTIVE_RULE_SET_SPEC_PROP };
      }

      @Override
      protected Object getValue(ManagedObjectReference rule,
            BasePropertyHolder holder) {
         RuleSetSpec activeRuleSetSpec =
               (RuleSetSpec) holder.getInput(ACTIVE_RULE_SET_SPEC_PROP);
         ManagedObjectReference[] ruleList =
               (activeRuleSetSpec != null) ? activeRuleSetSpec.ruleList
                     : new ManagedObjectReference[0];
         // Matches by equals, as ActiveOrder does, so this is true exactly when ActiveOrder is
         // above 0.
         return ArrayUtils.contains(ruleList, rule);
      }
   }
}
