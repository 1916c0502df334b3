/*
 * Converts Storage DRS rule data of a datastore cluster into SdrsRuleInfo wrappers, with one list
 * for each rule kind. VM anti-affinity rules come from the cluster's RuleInfo array, while
 * intra-VM anti-affinity and intra-VM affinity rules come from its per-VM config array. Each kind
 * has a public overload that takes a cluster name and one that does not; both call a private
 * method, which receives null when no name is given. RulesUtil.createSdrsRuleInfo does the
 * wrapping, and every wrapper then gets the cluster reference, while intra-VM wrappers also get
 * the VM.
 */
package com.vmware.vsphere.client.storagedrs.rules;

import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for building Storage DRS rules.
 * 
 */
public class SdrsRulesBuilder {

   /**
    * Builds vm anti-affinity rules 
    */
   public static List<SdrsRuleInfo> buildVmAntiAffinityRules(ManagedObjectReference dsClusterRef,
                                                             RuleInfo[] podConfigRule,
                                                             String dsClusterName) {
      return buildVmAntiAffinityRulesInternal(dsClusterRef, podConfigRule, dsClusterName);
   }

   /**
    * Works like the three-argument form but never sets datastoreClusterName itself.
    */
   public static List<SdrsRuleInfo> buildVmAntiAffinityRules(ManagedObjectReference dsClusterRef,
                                                             RuleInfo[] podConfigRule) {
      return buildVmAntiAffinityRulesInternal(dsClusterRef, podConfigRule, null);
   }

   private static List<SdrsRuleInfo> buildVmAntiAffinityRulesInternal(ManagedObjectReference dsClusterRef,
                                                             RuleInfo[] podConfigRule,
                                                             String dsClusterName) {
      List<SdrsRuleInfo> result = new ArrayList<SdrsRuleInfo>();
      // The output follows the order of the input array, with one wrapper for each RuleInfo and no
      // filtering.
      for (RuleInfo ruleInfo : podConfigRule) {
         SdrsRuleInfo vmAntiAffinity = RulesUtil.createSdrsRuleInfo(ruleInfo);
         vmAntiAffinity.datastoreCluster = dsClusterRef;
         // A null name means the caller supplied none, so the field is not touched.
         if (dsClusterName != null) {
            vmAntiAffinity.datastoreClusterName = dsClusterName;
         }
         result.add(vmAntiAffinity);
      }
      return result;
   }

   /**
    * Builds intra vm anti-affinity rules 
    */
   public static List<SdrsRuleInfo> buildIntraVmAntiAffinityRules(ManagedObjectReference dsClusterRef,
                                                                  VmConfigInfo[] dsClusterVmConfig,
                                                                  String dsClusterName) {
      return buildIntraVmAntiAffinityRulesInternal(dsClusterRef, dsClusterVmConfig, dsClusterName);
   }

   public static List<SdrsRuleInfo> buildIntraVmAntiAffinityRules(ManagedObjectReference dsClusterRef,
                                                                  VmConfigInfo[] dsClusterVmConfig) {
      return buildIntraVmAntiAffinityRulesInternal(dsClusterRef, dsClusterVmConfig, null);
   }

   private static List<SdrsRuleInfo> buildIntraVmAntiAffinityRulesInternal(ManagedObjectReference dsClusterRef,
                                                                  VmConfigInfo[] dsClusterVmConfig,
                                                                  String dsClusterName) {
      List<SdrsRuleInfo> result = new ArrayList<SdrsRuleInfo>();
      // Only VM configs that carry an intra-VM anti-affinity rule produce a wrapper; for example,
      // four configs of which two have such a rule yield a list of two.
      for (VmConfigInfo vmConfigInfo : dsClusterVmConfig) {
         if (vmConfigInfo.intraVmAntiAffinity != null) {
            SdrsRuleInfo intraVmAntiAffinity = RulesUtil.createSdrsRuleInfo(vmConfigInfo.intraVmAntiAffinity);
            // Attaches the VM that owns the config, so each intra-VM wrapper names the VM it
            // applies to.
            intraVmAntiAffinity.vm = vmConfigInfo.vm;
            intraVmAntiAffinity.datastoreCluster = dsClusterRef;
            if (dsClusterName != null) {
               intraVmAntiAffinity.datastoreClusterName = dsClusterName;
            }
            result.add(intraVmAntiAffinity);
         }
      }
      return result;
   }

   /**
    * Builds intra vm affinity rules 
    */
   public static List<SdrsRuleInfo> buildIntraVmAffinityRules(ManagedObjectReference dsClusterRef,
                                                              VmConfigInfo[] dsClusterVmConfig,
                                                              String dsClusterName) {
      return buildIntraVmAffinityRulesInternal(dsClusterRef, dsClusterVmConfig, dsClusterName);
   }

   public static List<SdrsRuleInfo> buildIntraVmAffinityRules(ManagedObjectReference dsClusterRef,
                                                              VmConfigInfo[] dsClusterVmConfig) {
      return buildIntraVmAffinityRulesInternal(dsClusterRef, dsClusterVmConfig, null);
   }

   private static List<SdrsRuleInfo> buildIntraVmAffinityRulesInternal(ManagedObjectReference dsClusterRef,
                                                              VmConfigInfo[] dsClusterVmConfig,
                                                              String dsClusterName) {
      List<SdrsRuleInfo> result = new ArrayList<SdrsRuleInfo>();
      for (VmConfigInfo vmConfig : dsClusterVmConfig) {
         // intraVmAffinity is a Boolean. Null means no setting and is skipped, while true and
         // false both yield a rule; configs with true, null and false give two rules whose
         // keepVmdksTogether is true and false.
         if (vmConfig.intraVmAffinity != null) {
            // A new spec for each VM keeps the returned rules from sharing one mutable object.
            VirtualDiskAffinityRuleSpec ruleInfo = createVirtualDiskAffinityRuleSpec();
            
            ruleInfo.keepVmdksTogether = vmConfig.intraVmAffinity;
            SdrsRuleInfo sdrsRule = RulesUtil.createSdrsRuleInfo(ruleInfo);
            sdrsRule.vm = vmConfig.vm;
            sdrsRule.datastoreCluster = dsClusterRef;
            if (dsClusterName != null) {
               sdrsRule.datastoreClusterName = dsClusterName;
            }
            result.add(sdrsRule);
         }
      }
      return result;
   }

   /**
    * Builds an enabled VirtualDiskAffinityRuleSpec named by the localized string under
    * rules.intraVmAffinityRuleName; keepVmdksTogether keeps its default of true until the caller
    * overwrites it.
    */
   private static VirtualDiskAffinityRuleSpec createVirtualDiskAffinityRuleSpec() {
      VirtualDiskAffinityRuleSpec ruleInfo = new VirtualDiskAffinityRuleSpec();
      ruleInfo.enabled = true;
      ruleInfo.name = ModulesApiUtil.getString("rules.intraVmAffinityRuleName");
      return ruleInfo;
   }
   
}
