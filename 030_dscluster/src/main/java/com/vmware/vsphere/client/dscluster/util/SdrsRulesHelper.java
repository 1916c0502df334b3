/*
 * Holds a read-only snapshot of a datastore cluster's SDRS rules, per-VM storage DRS configs and
 * VM names, all keyed by the string that ManagedObjectUtil.morefToString gives for a VM.
 * SdrsRulesHelperBuilder fills the collections and passes them to the package-private constructor,
 * which stores the references as given. Each lookup turns the VM reference into that key and reads
 * one map. Intra-VM affinity comes from a VM's own config and falls back to the cluster default.
 */
package com.vmware.vsphere.client.dscluster.util;

import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.storagedrs.rules.IntraVmAffinity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for validating user input. Contains only snapshots of the rules and other information from the server
 * (persisted data). 
 *
 */
public class SdrsRulesHelper {
   /**
    * All collected rules: the relevant VM anti-affinity rules and the per-VM VMDK anti-affinity
    * rules, in the order the builder added them.
    */
   private final List<RuleInfo> dsClusterRules;
   /**
    * Maps a VM key to the set of anti-affinity rules that name that VM; VMs with no such rule have
    * no entry.
    */
   private final Map<String, Set<RuleInfo>> vmAntiAffinityRulesPerVm;
   private final Map<String, VmConfigInfo> vmConfigInfos;
   /**
    * Maps a VM key to that VM's VMDK anti-affinity rule; the value is null when the VM has a
    * config but no relevant rule.
    */
   private final Map<String, RuleInfo> vmdkAntiAffinityRules;
   /**
    * VMs whose names the builder queried: the VMs from storage DRS configs plus any extra VMs the
    * caller asked to resolve.
    */
   private final Collection<ManagedObjectReference> relevantVms;
   /**
    * Cluster-wide value used when a VM's config leaves intraVmAffinity unset.
    */
   private final boolean defaultIntraVmAffinity;
   private final Map<String, String> vmNames;
   private final boolean isVmProvisionig;

   /**
    * Same as the full constructor, with the provisioning flag set to false.
    */
   SdrsRulesHelper(List<RuleInfo> dsClusterRules, Map<String, Set<RuleInfo>> vmAntiAffinityRulesPerVm,
         Map<String, VmConfigInfo> vmConfigInfos, Map<String, RuleInfo> vmdkAntiAffinityRules, 
         Collection<ManagedObjectReference> relevantVms, boolean defaultIntraVmAffinity, Map<String, String> vmNames) {
      this(dsClusterRules, vmAntiAffinityRulesPerVm, vmConfigInfos, vmdkAntiAffinityRules,
            relevantVms, defaultIntraVmAffinity, vmNames, false /* isVmProvisionig. */);
   }

   SdrsRulesHelper(List<RuleInfo> dsClusterRules, Map<String, Set<RuleInfo>> vmAntiAffinityRulesPerVm,
         Map<String, VmConfigInfo> vmConfigInfos, Map<String, RuleInfo> vmdkAntiAffinityRules, 
         Collection<ManagedObjectReference> relevantVms, boolean defaultIntraVmAffinity, Map<String, String> vmNames, 
         boolean isVmProvisionig) {

      this.dsClusterRules = dsClusterRules;
      this.vmAntiAffinityRulesPerVm = vmAntiAffinityRulesPerVm;
      this.vmConfigInfos = vmConfigInfos;
      this.vmdkAntiAffinityRules = vmdkAntiAffinityRules;
      this.relevantVms = relevantVms;
      this.defaultIntraVmAffinity = defaultIntraVmAffinity;
      this.vmNames = vmNames;
      this.isVmProvisionig = isVmProvisionig;
   }

   public boolean isDefaultIntraVmAffinity() {
      return defaultIntraVmAffinity;
   }

   public boolean isVmProvisionig() {
      return isVmProvisionig;
   }

   /**
    * The getters return unmodifiable views, so callers can read the snapshot but cannot change it
    * through them.
    */
   public Collection<ManagedObjectReference> getRelevantVms() {
      return Collections.unmodifiableCollection(relevantVms);
   }

   public List<RuleInfo> getDsClusterRules() {
      return Collections.unmodifiableList(dsClusterRules);
   }

   public Map<String, RuleInfo> getVmdkAntiAffinityRulesMap() {
      return Collections.unmodifiableMap(vmdkAntiAffinityRules);
   }

   /**
    * Returns null both for an unknown VM and for a VM recorded without a rule; use containsKey on
    * getVmdkAntiAffinityRulesMap() to tell the two apart.
    */
   public RuleInfo getVmdkAntiAffinityRule(ManagedObjectReference vm) {
      return vmdkAntiAffinityRules.get(ManagedObjectUtil.morefToString(vm));
   }

   /**
    * Never returns null: a VM with no rules gets an empty read-only collection.
    */
   public Collection<RuleInfo> getVmAntiAffinityRules(ManagedObjectReference vm) {
      Set<RuleInfo> result = this.vmAntiAffinityRulesPerVm.get(ManagedObjectUtil.morefToString(vm));
      if (result == null) {
         result = new HashSet<RuleInfo>();
      }
      return Collections.unmodifiableCollection(result);
   }

   /**
    * An explicit per-VM value wins over the default; for example, a config with intraVmAffinity
    * false gives false even when the cluster default is true.
    */
   public boolean areVmdksKeptTogether(ManagedObjectReference vm) {
     VmConfigInfo vmConfigInfo = vmConfigInfos.get(ManagedObjectUtil.morefToString(vm));
     if (vmConfigInfo != null && vmConfigInfo.intraVmAffinity != null) {
       return vmConfigInfo.intraVmAffinity;
     }

     return defaultIntraVmAffinity;
   }

   public VmConfigInfo getVmConfigInfo(ManagedObjectReference vm) {
     VmConfigInfo vmConfigInfo = vmConfigInfos.get(ManagedObjectUtil.morefToString(vm));
     return vmConfigInfo;
   }

   /**
    * Returns null for a VM whose name was not resolved.
    */
   public String getVmName(ManagedObjectReference vm) {
      return vmNames.get(ManagedObjectUtil.morefToString(vm));
   }
   
   /**
    * Gets Intra-VM affinity for this VM's disks
    * @return IntraVmAffinity enum
    */
   public IntraVmAffinity getIntraVmAffinity(ManagedObjectReference vm) {
      // A VM without a config gives a null config, and so ClusterDefault.
      VmConfigInfo vmConfigInfo = vmConfigInfos.get(ManagedObjectUtil.morefToString(vm));
      return getIntraVmAffinity(vmConfigInfo);
   }
   
   /**
    * Gets Intra-VM affinity for this VM's disks
    * @param vmConfigInfo VmConfigInfo from the storage drs config
    * @return IntraVmAffinity enum
    */
   public static IntraVmAffinity getIntraVmAffinity(VmConfigInfo vmConfigInfo) {
      // Unlike areVmdksKeptTogether, this does not apply the cluster default value: it reports
      // ClusterDefault so callers can see that no per-VM value is set. Null maps to
      // ClusterDefault, true to KeepVmdksTogether, false to DoNotKeepVmdksTogether.
      IntraVmAffinity result = IntraVmAffinity.ClusterDefault;
      if (vmConfigInfo != null && vmConfigInfo.intraVmAffinity != null) {
         if (vmConfigInfo.intraVmAffinity == true) {
           result = IntraVmAffinity.KeepVmdksTogether;
         } else {
           result = IntraVmAffinity.DoNotKeepVmdksTogether;
         }
      }
      return result;
   }
}
