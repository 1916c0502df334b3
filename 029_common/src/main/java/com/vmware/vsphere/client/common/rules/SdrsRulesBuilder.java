package com.vmware.vsphere.client.common.rules;

import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.common.util.RulesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides helper methods for building Storage DRS rules from
 * vCenter Data.
 *
 */
public class SdrsRulesBuilder {

   // Name of the i18n resource-bundle that holds the localized rule names.
   private static final String RESOURCE_BUNDLE_NAME = "servercommon";

   /**
    * Each rule's type comes from its class, not from this method's name. Every wrapped rule is
    * tagged with the datastore cluster.
    */
   public static List<SdrsRuleInfo> buildVmAntiAffinityRules(ManagedObjectReference dsClusterRef,
         RuleInfo[] podConfigRule) {

      List<SdrsRuleInfo> result = new ArrayList<SdrsRuleInfo>();

      for (RuleInfo ruleInfo : podConfigRule) {
         SdrsRuleInfo vmAntiAffinity = RulesUtil.createSdrsRuleInfo(ruleInfo);
         vmAntiAffinity.datastoreCluster = dsClusterRef;
         result.add(vmAntiAffinity);
      }
      return result;
   }

   public static List<SdrsRuleInfo> buildIntraVmAntiAffinityRules(ManagedObjectReference dsClusterRef,
         VmConfigInfo[] value) {

      List<SdrsRuleInfo> result = new ArrayList<SdrsRuleInfo>();

      // VMs without an intra-VM anti-affinity rule add nothing. The vm field keeps each rule tied
      // to its own VM.
      for (VmConfigInfo vmConfigInfo : value) {
         if (vmConfigInfo.intraVmAntiAffinity != null) {
            SdrsRuleInfo intraVmAntiAffinity = RulesUtil.createSdrsRuleInfo(vmConfigInfo.intraVmAntiAffinity);
            intraVmAntiAffinity.vm = vmConfigInfo.vm;
            intraVmAntiAffinity.datastoreCluster = dsClusterRef;
            result.add(intraVmAntiAffinity);
         }
      }
      return result;
   }

   /**
    *
    * @param value
    * @param defaultIntraVmAffinity - the default rule, in case when the intraVmAffinity is not set to override that default.
    * @return list of SDRS rules
    */
   public static List<SdrsRuleInfo> buildIntraVmAffinityRules(ManagedObjectReference dsClusterRef,
         VmConfigInfo[] value, Boolean defaultIntraVmAffinity) {

      List<SdrsRuleInfo> result = new ArrayList<SdrsRuleInfo>();

      for (VmConfigInfo vmConfig: value) {
         // A per-VM setting overrides the default. With default true, VMs whose setting is null or
         // true each get a rule, and those set to false get none.
         Boolean createRule = vmConfig.intraVmAffinity != null ? vmConfig.intraVmAffinity : defaultIntraVmAffinity;
         if (createRule) {
            // the rule is tied to its VM through the vm field.
            VirtualDiskAffinityRuleSpec ruleInfo = createVirtualDiskAffinityRuleSpec();
            SdrsRuleInfo sdrsRule = RulesUtil.createSdrsRuleInfo(ruleInfo);
            sdrsRule.vm = vmConfig.vm;
            sdrsRule.datastoreCluster = dsClusterRef;
            result.add(sdrsRule);
         }
      }
      return result;
   }

   /**
    *
    * @param dsClusterRef
    * @param value
    * @param defaultIntraVmAffinity
    * @return the rule if there are no overridden rules
    */
   public static SdrsRuleInfo buildDefaultIntraVmAffinityRule(ManagedObjectReference vmRef, ManagedObjectReference dsClusterRef,
         VmConfigInfo[] value, Boolean defaultIntraVmAffinity) {

      SdrsRuleInfo result = null;

      // A rule is built only when there are no per-VM settings. Any entry in value, even one for
      // another VM, makes this return null.
      if (value == null || value.length == 0) {
         Boolean createRule = defaultIntraVmAffinity;
         if (createRule) {
            // the rule is tied to its VM through the vm field.
            VirtualDiskAffinityRuleSpec ruleInfo = createVirtualDiskAffinityRuleSpec();
            SdrsRuleInfo sdrsRule = RulesUtil.createSdrsRuleInfo(ruleInfo);
            sdrsRule.vm = vmRef;
            sdrsRule.datastoreCluster = dsClusterRef;
            result = sdrsRule;
         }
      }
      return result;
   }

   /**
    * With the default FALSE, only VMs whose intraVmAffinity is explicitly true get a rule.
    */
   public static List<SdrsRuleInfo> buildIntraVmAffinityRules(ManagedObjectReference dsClusterRef, VmConfigInfo[] value) {
      return buildIntraVmAffinityRules(dsClusterRef, value, Boolean.FALSE);
   }

   /**
    * Each call builds a new enabled spec, so returned rules never share one instance. Its name
    * comes from the servercommon bundle.
    */
   private static VirtualDiskAffinityRuleSpec createVirtualDiskAffinityRuleSpec() {
      VirtualDiskAffinityRuleSpec ruleInfo = new VirtualDiskAffinityRuleSpec();
      ruleInfo.enabled = true;
      ruleInfo.name = getLocalizedString("rules.intraVmAffinityRuleName");
      return ruleInfo;
   }

   private static String getLocalizedString(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key,
            SdrsRulesBuilder.class.getClassLoader());
   }

}
