/*
 * Collects the storage DRS rules that apply to one VM from every datastore cluster related to it.
 * getSdrsRules asks the data service for the StoragePod objects linked to the VM through its
 * storagePod property, fetching each cluster's pod rules, per-VM configs and name in one query.
 * extractSdrsRules copies each result item into a per-cluster holder, and buildSdrsRules trims
 * each holder's arrays to entries for this VM before SdrsRulesBuilder turns them into rule
 * objects. The per-cluster lists are concatenated into one flat array.
 */
package com.vmware.vsphere.client.vm.storageDrs.rules;

import com.vmware.vim.binding.vim.cluster.AntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRuleInfo;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRulesBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains logic for getting a list of SDRS rules for a given VM from its datastore clusters.
 */
public class SdrsRulesManager {

   /**
    * Per-cluster holder filled from one query result item. Both arrays start empty rather than
    * null, so the filter loops can iterate safely when a property is absent or its value is null.
    */
   private class DatastoreClusterSdrsRulesData {
      public ManagedObjectReference dsClusterRef;
      RuleInfo[] podConfigRule = new RuleInfo[] {};
      VmConfigInfo[] vmConfigInfo = new VmConfigInfo[] {};
      public String dsClusterName;
   }

   private static final Log LOGGER = LogFactory.getLog(SdrsRulesManager.class);

   // name of the VM property relating it to its datastore clusters
   private static final String DS_CLUSTER_PROPERY_NAME = "storagePod";

   // DS cluster type when we query the data service
   private static final String DS_CLUSTER_TYPE_NAME = "StoragePod";

   // property name for getting vm configuration information of DS cluster
   private static final String DS_CLUSTER_VM_CONFIG_PROPERTY_NAME = "podStorageDrsEntry.storageDrsConfig.vmConfig";

   // property name for getting the pod configuration rules of DS cluster
   private static final String DS_CLUSTER_RULES_PROPERTY_NAME = "podStorageDrsEntry.storageDrsConfig.podConfig.rule";

   // property name for getting the name of the DS cluster
   private static final String DS_CLUSTER_NAME_PROPERTY = "name";

   /**
    * Set once in the constructor and used only to run the cluster query.
    */
   private DataService _dataService;

   /**
    * Constructor for this class.
    * @param dataService - data service for making query about SDRS rules.
    */
   public SdrsRulesManager(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Get all related SDRS rules for the virtual machine.
    * 
    * @param vmRef to get related SDRS rules for.
    * @return SDRS rules, an empty array if there are no SDRS rules for the virtual machine.
    * @throws Exception - if querying the data service fails.
    */
   public SdrsRuleInfo[] getSdrsRules(ManagedObjectReference vmRef) throws Exception {
      ResultSet resultSet = getRelatedDatastoreClustersSdrsRuleInfo(vmRef);
      List<SdrsRuleInfo> sdrsRules = extractSdrsRules(resultSet, vmRef);

      int rulesCount = sdrsRules.size();
      // Passing an array of exact size makes toArray fill and return it. With no matching rules
      // the result is an empty array, never null.
      SdrsRuleInfo[] result = sdrsRules.toArray(new SdrsRuleInfo[rulesCount]);

      return result;
   }

   private ResultSet getRelatedDatastoreClustersSdrsRuleInfo(ManagedObjectReference vmRef) throws Exception {
      // Selects StoragePod objects related to vmRef through the VM's storagePod property, so only
      // clusters holding this VM are returned.
      RelationalConstraint pods =
         QueryUtil.createRelationalConstraint(DS_CLUSTER_PROPERY_NAME,
            QueryUtil.createObjectIdentityConstraint(vmRef), true, DS_CLUSTER_TYPE_NAME);

      // All three properties go in one PropertySpec, so each result item carries a cluster's
      // rules, VM configs and name together.
      PropertySpec propSpec = new PropertySpec();
      propSpec.propertyNames = new String[] { DS_CLUSTER_RULES_PROPERTY_NAME, DS_CLUSTER_VM_CONFIG_PROPERTY_NAME,
         DS_CLUSTER_NAME_PROPERTY };

      QuerySpec query = new QuerySpec();
      query.resourceSpec = QueryUtil.createEmptyResourceSpec();
      query.resourceSpec.propertySpecs = new PropertySpec[] { propSpec };
      query.resourceSpec.constraint = pods;

      ResultSet resultSet = QueryUtil.getData(_dataService, query);
      return resultSet;
   }

   private List<SdrsRuleInfo> extractSdrsRules(ResultSet resultSet, ManagedObjectReference vmRef) {
      List<SdrsRuleInfo> sdrsRules = new ArrayList<SdrsRuleInfo>();
      // check whether the result to the query is empty.
      if (resultSet == null || resultSet.items == null) {
         return sdrsRules;
      }

      List<DatastoreClusterSdrsRulesData> sdrsRulesConfigData = new ArrayList<DatastoreClusterSdrsRulesData>();

      for (ResultItem item : resultSet.items) {
         // An item without properties is skipped entirely, so that cluster contributes no rules at
         // all.
         if (item.properties == null) {
            continue;
         }

         ManagedObjectReference dsClusterRef = (ManagedObjectReference) item.resourceObject;
         PropertyValue[] propertiesResult = item.properties;

         DatastoreClusterSdrsRulesData rulesData = new DatastoreClusterSdrsRulesData();
         rulesData.dsClusterRef = dsClusterRef;

         for (PropertyValue prop : propertiesResult) {
            // A null value leaves the default empty array in place, which keeps the later
            // filtering free of null checks.
            if (DS_CLUSTER_RULES_PROPERTY_NAME.equals(prop.propertyName) && prop.value != null) {
               rulesData.podConfigRule = (RuleInfo[]) prop.value;
            }

            if (DS_CLUSTER_VM_CONFIG_PROPERTY_NAME.equals(prop.propertyName) && prop.value != null) {
               rulesData.vmConfigInfo = (VmConfigInfo[]) prop.value;
            }

            // Unlike the two arrays, the name is copied without a null check, so dsClusterName can
            // be null when passed to the builder.
            if (DS_CLUSTER_NAME_PROPERTY.equals(prop.propertyName)) {
               rulesData.dsClusterName = (String) prop.value;
            }
         }

         sdrsRulesConfigData.add(rulesData);
      }

      sdrsRules = buildSdrsRules(sdrsRulesConfigData, vmRef);

      return sdrsRules;
   }

   private List<SdrsRuleInfo> buildSdrsRules(List<DatastoreClusterSdrsRulesData> sdrsRulesConfigData,
         ManagedObjectReference vmRef) {
      List<SdrsRuleInfo> sdrsRules = new ArrayList<SdrsRuleInfo>();

      for (DatastoreClusterSdrsRulesData rulesData : sdrsRulesConfigData) {
         // The holder's arrays are overwritten with their filtered copies. Each holder is used
         // only within this loop pass, so nothing else sees the change.
         rulesData.podConfigRule = filterRulesByVm(rulesData.podConfigRule, vmRef);
         rulesData.vmConfigInfo = filterVmConfigByVm(rulesData.vmConfigInfo, vmRef);

         List<SdrsRuleInfo> vmAntiAffinityRules =
            SdrsRulesBuilder.buildVmAntiAffinityRules(rulesData.dsClusterRef, rulesData.podConfigRule,
               rulesData.dsClusterName);

         List<SdrsRuleInfo> intraVmAffinityRules =
            SdrsRulesBuilder.buildIntraVmAffinityRules(rulesData.dsClusterRef, rulesData.vmConfigInfo,
               rulesData.dsClusterName);

         List<SdrsRuleInfo> intraVmAntiAffinityRules =
            SdrsRulesBuilder.buildIntraVmAntiAffinityRules(rulesData.dsClusterRef, rulesData.vmConfigInfo,
               rulesData.dsClusterName);

         // Within each cluster, intra-VM affinity rules come first, then VM anti-affinity, then
         // intra-VM anti-affinity, and clusters keep result-set order. For clusters A then B, all
         // three of A's groups precede B's.
         sdrsRules.addAll(intraVmAffinityRules);
         sdrsRules.addAll(vmAntiAffinityRules);
         sdrsRules.addAll(intraVmAntiAffinityRules);
      }

      return sdrsRules;
   }

   /**
    * Keeps only AntiAffinityRuleSpec rules whose VM list contains vmRef, and any other rule type
    * is logged and dropped. For example, given rules {vm1, vm2} and {vm3} with vmRef vm2, only the
    * first rule is kept.
    */
   private RuleInfo[] filterRulesByVm(RuleInfo[] rules, ManagedObjectReference vmRef) {
      List<RuleInfo> filteredRules = new ArrayList<RuleInfo>();

      // filter rules for the given vm
      for (RuleInfo ruleInfo : rules) {
         // VM rule
         if (!(ruleInfo instanceof AntiAffinityRuleSpec)) {
            LOGGER.warn("Unexpected SDRS rule type in datastore cluster config rules");
            continue;
         }

         AntiAffinityRuleSpec rule = (AntiAffinityRuleSpec) ruleInfo;
         // containsVm returns only the literals true or false, so unboxing here cannot hit a null.
         Boolean containsVm = containsVm(rule.vm, vmRef);
         if (containsVm) {
            filteredRules.add(rule);
         }
      }

      RuleInfo[] result = filteredRules.toArray(new RuleInfo[filteredRules.size()]);
      return result;
   }

   private VmConfigInfo[] filterVmConfigByVm(VmConfigInfo[] vmConfigInfo, ManagedObjectReference vmRef) {
      List<VmConfigInfo> filteredvmConfigInfo = new ArrayList<VmConfigInfo>();

      for (VmConfigInfo vmConfig : vmConfigInfo) {
         // Every config whose vm equals vmRef is kept, so duplicates for the same VM all pass
         // through to the builders.
         if (ManagedObjectUtil.areEqual(vmConfig.vm, vmRef)) {
            filteredvmConfigInfo.add(vmConfig);
         }
      }

      int size = filteredvmConfigInfo.size();
      VmConfigInfo[] result = filteredvmConfigInfo.toArray(new VmConfigInfo[size]);

      return result;
   }

   /**
    * Returns false for a null or empty array or a null mor. Otherwise it returns true on the first
    * element equal to mor.
    */
   private static Boolean containsVm(ManagedObjectReference[] morArray, ManagedObjectReference mor) {
      if (morArray == null || morArray.length == 0) {
         return false;
      }

      if (mor == null) {
         return false;
      }

      for (ManagedObjectReference vm : morArray) {
         if (ManagedObjectUtil.areEqual(vm, mor)) {
            return true;
         }
      }

      return false;
   }
}
