/*
 * Builds an SdrsRulesHelper by reading a datastore cluster's persisted rules, VM configs and
 * default intra-VM affinity through the data service, then applying unsaved changes on top and
 * resolving VM names. The fluent setters fill builder state; the cluster reference must be set
 * before building because it is the query target. The enabled-only filter applies to both
 * persisted and unsaved rules. The steps run in a fixed order: persisted data, then the unsaved VM
 * config, then the unsaved anti-affinity rules (so removals can drop persisted rules), then the
 * default affinity, then the name lookup.
 */
package com.vmware.vsphere.client.dscluster.util;

import com.vmware.vim.binding.vim.cluster.AntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.storageDrs.VirtualDiskAntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRuleInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SdrsRulesHelperBuilder {
   
   private static final Log _logger = LogFactory.getLog(SdrsRulesHelperBuilder.class);
   
   private ManagedObjectReference dsClusterRef;
   /**
    * Unsaved rule changes. Each one carries an operation that decides whether it is merged into
    * the persisted rules or taken out of them.
    */
   private SdrsRuleInfo[] notPresitedVmAntiAffinityRules;
   /**
    * One unsaved VM config. It is processed after the persisted configs, so its map entries
    * replace the persisted ones for the same VM key.
    */
   private VmConfigInfo notPresitedVmConfigInfo;
   /**
    * Only passed through to the helper. Nothing on this builder sets it back to false.
    */
   private boolean isVmProvisioning;
   /**
    * False by default. When it is true, disabled rules are left out of every collection.
    */
   private boolean enabledRulesOnly;
   
   public SdrsRulesHelperBuilder forDatastoreCluster(ManagedObjectReference dsClusterRef) {
      this.dsClusterRef = dsClusterRef;
      return this;
   }
   
   public SdrsRulesHelperBuilder andNotPersistedVmAntiAffinityRules(SdrsRuleInfo[] vmAntiAffinityRules) {
      this.notPresitedVmAntiAffinityRules = vmAntiAffinityRules;
      return this;
   }
   
   public SdrsRulesHelperBuilder andNotPersistedVmConfigInfo(VmConfigInfo vmConfigInfos) {
      this.notPresitedVmConfigInfo = vmConfigInfos;
      return this;
   }
   
   public SdrsRulesHelperBuilder includingEnabledRulesOnly() {
      this.enabledRulesOnly = true;
      return this;
   }
   
   public SdrsRulesHelperBuilder includingAllRules() {
      this.enabledRulesOnly = false;
      return this;
   }
   
   public SdrsRulesHelperBuilder setIsVmProvisioning() {
      this.isVmProvisioning = true;
      return this;
   }
   
   /**
    * 
    * Builds the SdrsRulesHelper instance using the persisted datastore cluster
    * rules and the information kept in the fields - 
    * notPresitedVmAntiAffinityRules and notPresitedVmConfigInfo
    * 
    * Creates a SdrsRulesHelper without resolved names for the VMs used in SDRS rules.
    * Use the buildAndResolveNamesForVms() method when you have to additionally obtain 
    * VM names.
    * 
    * @throws Exception
    */
   public SdrsRulesHelper build(DataService dataService) throws Exception {
      // A null list means names are looked up only for the VMs found in storage DRS configs.
      return buildAndResolveNamesForVms(dataService, null);
   }
   
   /**
    * 
    * @param vmsToResolve list of vms to resolve names, works in addition to the VMs already involved in SDRS rules 
    * @throws Exception
    */
   public SdrsRulesHelper buildAndResolveNamesForVms(DataService dataService, 
      Collection<ManagedObjectReference> vmsToResolve) throws Exception {

      // The helper methods fill these collections in place, and the helper then keeps the same
      // references.
      List<ManagedObjectReference> _relevantVms = new ArrayList<ManagedObjectReference>();
      List<RuleInfo> _dsClusterRules = new ArrayList<RuleInfo>();
      Map<String, Set<RuleInfo>> _vmAntiAffinityRulesPerVm = new HashMap<String, Set<RuleInfo>>();
      Map<String, VmConfigInfo> _vmConfigInfos = new HashMap<String, VmConfigInfo>();
      Map<String, RuleInfo> _vmdkAntiAffinityRules = new HashMap<String, RuleInfo>();

      // Get persisted storage drs rules
      PropertyValue[] propertiesResult = QueryUtil.getProperties(
         dataService, dsClusterRef, new String[] { "podStorageDrsEntry.storageDrsConfig.podConfig.rule",
                                                   "podStorageDrsEntry.storageDrsConfig.vmConfig",
                                                   "podStorageDrsEntry.storageDrsConfig.podConfig.defaultIntraVmAffinity" });

      // Build VMs Anti-Affinity rules list and VM's VMDK anti-affinity rules map
      if (propertiesResult != null) {
         for (PropertyValue propertyValue : propertiesResult) {
            if (propertyValue.value instanceof RuleInfo[]) {
               RuleInfo[] vmAaRules = (RuleInfo[]) propertyValue.value;

               buildVmAntiAffinityRulesPerVm(vmAaRules, _dsClusterRules, _vmAntiAffinityRulesPerVm);
               
            } else if (propertyValue.value instanceof VmConfigInfo[]) {
               VmConfigInfo[] vmConfigs = (VmConfigInfo[]) propertyValue.value;
               
               buildVmdkAntiAffinityRulesPerVm(vmConfigs, _relevantVms, _vmConfigInfos,
                     _dsClusterRules, _vmdkAntiAffinityRules);
            }
         }
      }
      
      // Process non persisted VmConfigInfo
      if (notPresitedVmConfigInfo != null) {
    	  buildVmdkAntiAffinityRulesPerVm(new VmConfigInfo[] {notPresitedVmConfigInfo}, 
    			  _relevantVms, _vmConfigInfos, _dsClusterRules, _vmdkAntiAffinityRules);    	  
      }
      
      // Process non persisted VM anti-affinity rules
      buildVmAntiAffinityRulesPerVm(notPresitedVmAntiAffinityRules, 
    		  _dsClusterRules, _vmAntiAffinityRulesPerVm);

      // Get cluster default Intra-VM affinity
      boolean _defaultIntraVmAffinity = extractDefaultIntraVmAffinity(propertiesResult);

      // Collect VM names
      if (vmsToResolve != null) {
         _relevantVms.addAll(vmsToResolve);
      }
      // An empty list returns an empty array without querying the data service.
      PropertyValue[] vmNamesResultPv = getVmNames(dataService, _relevantVms);

      Map<String, String> _vmNamesByVmUid = buildVmNamesByVmUid(vmNamesResultPv);
      SdrsRulesHelper validatorHelper = new SdrsRulesHelper(_dsClusterRules,
         _vmAntiAffinityRulesPerVm, _vmConfigInfos, _vmdkAntiAffinityRules,
         _relevantVms, _defaultIntraVmAffinity, _vmNamesByVmUid, this.isVmProvisioning);
      
      return validatorHelper;
   }

   private static PropertyValue[] getVmNames(DataService dataService, Collection<ManagedObjectReference> vmRefs)
         throws Exception {
      PropertyValue[] vmNames;
      // Avoids a data service call when there is nothing to resolve.
      if (vmRefs == null || vmRefs.size() == 0) {
         vmNames = new PropertyValue[0];
      } else {
         ManagedObjectReference[] vms = new ManagedObjectReference[vmRefs.size()];
         vmRefs.toArray(vms);
         vmNames = QueryUtil.getProperties(dataService, vms, new String[] {"name"});
      }
      return vmNames;
   }
   
   private Map<String, String> buildVmNamesByVmUid(PropertyValue[] vmNamesResultPv) {
      Map<String, String> vmNames = new HashMap<String, String>();
      if (vmNamesResultPv != null) {
         for (PropertyValue propertyValue : vmNamesResultPv) {
            // Entries whose resource object is not a managed object reference are skipped. The
            // value is cast to String as the name.
            if (propertyValue.resourceObject instanceof ManagedObjectReference) {
               ManagedObjectReference provider = 
                     (ManagedObjectReference) propertyValue.resourceObject;
               vmNames.put(ManagedObjectUtil.morefToString(provider), (String) propertyValue.value);
            }
         }
      }
      return vmNames;
   }
   
   /**
    * A null rule is never relevant. An enabled rule always is. A disabled rule is relevant only
    * when the filter is off: enabled=false with enabledRulesOnly=true gives false.
    */
   private boolean isRuleRelevant(RuleInfo rule, boolean enabledRulesOnly) {
      return rule != null && (rule.enabled || !enabledRulesOnly);
   }
   
   /**
    * Gives true when no Boolean property came back, for example when the result is null. Otherwise
    * the first Boolean found wins.
    */
   private Boolean extractDefaultIntraVmAffinity(PropertyValue[] propertiesResult) {
      // The default value is true
      Boolean defaultIntraVmAffinity = true;
      
      for (PropertyValue propertyValue : propertiesResult != null ? propertiesResult : new PropertyValue[0]) {
        if (propertyValue.value instanceof Boolean) {
           defaultIntraVmAffinity = (Boolean) propertyValue.value;
           break;
        }
     }
      return defaultIntraVmAffinity;
   }
   
   /**
    * For each config, stores the config under its VM key, records the VM as relevant, and records
    * either its relevant VMDK anti-affinity rule or an explicit null.
    */
   private void buildVmdkAntiAffinityRulesPerVm(VmConfigInfo[] vmConfigs,
         Collection<ManagedObjectReference> relevantVms,
         Map<String, VmConfigInfo> _vmConfigInfos,
         Collection<RuleInfo> _dsClusterRules,
         Map<String, RuleInfo> _vmdkAntiAffinityRules) {
      if (vmConfigs == null) {
         return;
      }
      
      for (VmConfigInfo vmConfigInfo : vmConfigs) {
         _vmConfigInfos.put(ManagedObjectUtil.morefToString(vmConfigInfo.vm), vmConfigInfo);
         
         if (vmConfigInfo.vm != null) {
            relevantVms.add(vmConfigInfo.vm);
         }
         
         VirtualDiskAntiAffinityRuleSpec intraAffinity = vmConfigInfo.getIntraVmAntiAffinity();
         
         if (isRuleRelevant(intraAffinity, enabledRulesOnly)) {
            _vmdkAntiAffinityRules.put(ManagedObjectUtil.morefToString(vmConfigInfo.vm), intraAffinity); 
            _dsClusterRules.add(intraAffinity);
         } else {
        	 // Mark this vm as: no such rule in the persisted data.
        	 _vmdkAntiAffinityRules.put(ManagedObjectUtil.morefToString(vmConfigInfo.vm), null); 
         }
      }   
   }
   
   /**
    * Handles persisted rules. Each relevant AntiAffinityRuleSpec is added once to the rule list
    * and indexed under every VM it names; rules of any other type are skipped.
    */
   private void buildVmAntiAffinityRulesPerVm(RuleInfo[] aaRules,
         Collection<RuleInfo> _dsClusterRules,
         Map<String, Set<RuleInfo>> _vmAntiAffinityRulesPerVm) {
      if (aaRules == null) {
         return;
      }

      for (RuleInfo rule : aaRules) {
         if (isRuleRelevant(rule, enabledRulesOnly) && rule instanceof AntiAffinityRuleSpec) {
            _dsClusterRules.add(rule);
            
            AntiAffinityRuleSpec antiAffinityRuleSpec = (AntiAffinityRuleSpec) rule;
            for (ManagedObjectReference vm : antiAffinityRuleSpec.vm) {

               Set<RuleInfo> rulesForTheVm = _vmAntiAffinityRulesPerVm.get(ManagedObjectUtil
                     .morefToString(vm));

               // Each VM's set is created the first time one of its rules is seen.
               if (rulesForTheVm == null) {
                  rulesForTheVm = new HashSet<RuleInfo>();
                  _vmAntiAffinityRulesPerVm.put(ManagedObjectUtil.morefToString(vm), rulesForTheVm);
               }

               rulesForTheVm.add(rule);
            }
         }
      }
   }
   
   /**
    * Handles unsaved changes. Each rule's operation decides whether it is merged into the
    * collections or removed from them.
    */
   private void buildVmAntiAffinityRulesPerVm(SdrsRuleInfo[] aaRules,
         Collection<RuleInfo> _dsClusterRules,
         Map<String, Set<RuleInfo>> _vmAntiAffinityRulesPerVm) {
      if (aaRules == null) {
         return;
      }

      for (SdrsRuleInfo rule : aaRules) {
         if (isRuleRelevant(rule.rule, enabledRulesOnly) && rule.rule instanceof AntiAffinityRuleSpec) {           
            AntiAffinityRuleSpec antiAffinityRuleSpec = (AntiAffinityRuleSpec) rule.rule;
            // Makes sure a rule reaches the rule list only once, not once per VM. After the first
            // add returns true, the short-circuit || skips further adds; a rule naming three VMs
            // is added once but indexed three times.
            boolean ruleAdded = false;
            for (ManagedObjectReference vm : antiAffinityRuleSpec.vm) {

               Set<RuleInfo> rulesForTheVm = _vmAntiAffinityRulesPerVm.get(ManagedObjectUtil
                     .morefToString(vm));
               
               // Treat "null" operation as "add"
               if (rule.operation == null) {
                  // A null operation is treated the same as add.
                  ruleAdded = ruleAdded || _dsClusterRules.add(rule.rule);
                  
                  if (rulesForTheVm == null) {
                     rulesForTheVm = new HashSet<RuleInfo>();
                     _vmAntiAffinityRulesPerVm.put(ManagedObjectUtil.morefToString(vm), rulesForTheVm);
                  }

                  rulesForTheVm.add(rule.rule);
               } else {
                  switch (rule.operation) {
                     case add:
                     // Edit follows the same path as add: the rule object is appended and indexed
                     // under each of its VMs.
                     case edit:
                        ruleAdded = ruleAdded || _dsClusterRules.add(rule.rule);
                        
                        if (rulesForTheVm == null) {
                           rulesForTheVm = new HashSet<RuleInfo>();
                           _vmAntiAffinityRulesPerVm.put(ManagedObjectUtil.morefToString(vm), rulesForTheVm);
                        }

                        rulesForTheVm.add(rule.rule);
                        break;
                     case remove:
                        // Removal happens only when the VM already has a set. The rule is taken
                        // out of that set and out of the rule list, matched by equals. An emptied
                        // set is dropped, so the helper then returns an empty collection for that
                        // VM.
                        if (rulesForTheVm != null) {
                           
                           rulesForTheVm.remove(rule.rule);
                           _dsClusterRules.remove(rule.rule);
                           
                           if (rulesForTheVm.isEmpty()) {   
                              _vmAntiAffinityRulesPerVm.remove(ManagedObjectUtil.morefToString(vm));
                           }
                        }
                        break;
                     default:
                        // An unknown operation is logged and otherwise ignored.
                        _logger.error("Invalid rule operation type.");
                        break;
                  }
               }
            }
         }
      }
   }
}
