/*
 * Collects the Storage DRS rules that apply to one virtual machine. getSdrsRules queries the data
 * service for each StoragePod related to the VM through the storagePod relation, reading each
 * pod's configured rules and its per-VM configuration. extractSdrsRules packs each result item
 * into a DatastoreClusterSdrsRulesData holder. buildSdrsRules then narrows each holder to the
 * entries that name the VM and hands them to SdrsRulesBuilder. The filtered arrays replace the
 * holder's arrays in place, so each holder is meant for a single pass.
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
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRuleInfo;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRulesBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SdrsRulesManager {

   private static final Log LOGGER = LogFactory.getLog(SdrsRulesManager.class);
   private static final String DS_CLUSTER_PROPERY_NAME = "storagePod";
   private static final String DS_CLUSTER_TYPE_NAME = "StoragePod";
   private static final String DS_CLUSTER_VM_CONFIG_PROPERTY_NAME = "podStorageDrsEntry.storageDrsConfig.vmConfig";
   private static final String DS_CLUSTER_RULES_PROPERTY_NAME = "podStorageDrsEntry.storageDrsConfig.podConfig.rule";

   private DataService _dataService;

   /**
    * Holds one cluster's data; both arrays start empty, so the filter loops can iterate them even
    * when a cluster's result omits a property.
    */
   private class DatastoreClusterSdrsRulesData {
      public ManagedObjectReference dsClusterRef;
      RuleInfo[] podConfigRule = new RuleInfo[0];
      VmConfigInfo[] vmConfigInfo = new VmConfigInfo[0];
   }

   public SdrsRulesManager(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Returns an empty array, not null, when no cluster is related or the query yields no items;
    * exceptions from the data query propagate to the caller.
    */
   public SdrsRuleInfo[] getSdrsRules(ManagedObjectReference vmRef) throws Exception {
      ResultSet resultSet = getRelatedDatastoreClustersSdrsRuleInfo(vmRef);

      List<SdrsRuleInfo> sdrsRules = extractSdrsRules(resultSet, vmRef);

      SdrsRuleInfo[] result = null;
      int rulesCount = sdrsRules.size();
      result = sdrsRules.toArray(new SdrsRuleInfo[rulesCount]);
      return result;
   }

   private ResultSet getRelatedDatastoreClustersSdrsRuleInfo(ManagedObjectReference vmRef) throws Exception {
      // Selects StoragePod objects reached from this one VM over the storagePod relation, so only
      // clusters related to the VM are read.
      RelationalConstraint pods =
            QueryUtil.createRelationalConstraint(DS_CLUSTER_PROPERY_NAME, QueryUtil
                  .createObjectIdentityConstraint(vmRef), true, DS_CLUSTER_TYPE_NAME);

      // Both properties are fetched in one query, and extractSdrsRules matches them back by these
      // same name constants; changing a name here without changing it there silently drops that
      // data.
      PropertySpec propSpec = new PropertySpec();
      propSpec.propertyNames = new String[] { DS_CLUSTER_RULES_PROPERTY_NAME,
            DS_CLUSTER_VM_CONFIG_PROPERTY_NAME };

      QuerySpec query = new QuerySpec();
      query.resourceSpec = QueryUtil.createEmptyResourceSpec();
      query.resourceSpec.propertySpecs = new PropertySpec[] { propSpec };
      query.resourceSpec.constraint = pods;

      ResultSet resultSet = QueryUtil.getData(_dataService, query);
      return resultSet;
   }

   private List<SdrsRuleInfo> extractSdrsRules(ResultSet resultSet, ManagedObjectReference vmRef) {
      List<SdrsRuleInfo> sdrsRules = new ArrayList<SdrsRuleInfo>();

      if (resultSet == null || resultSet.items == null) {
         return sdrsRules;
      }

      // Extract the datastore cluster SDRS rules.
      List<DatastoreClusterSdrsRulesData> sdrsRulesConfigData =
            new ArrayList<DatastoreClusterSdrsRulesData>();
      for (ResultItem item : resultSet.items) {
         // Items with no properties produce no holder, so their cluster contributes no rules.
         if (item.properties == null) {
            continue;
         }

         // The resource object is the StoragePod reference, which is passed to the builder as the
         // owning cluster of every rule built from this item.
         ManagedObjectReference dsClusterRef = (ManagedObjectReference) item.resourceObject;
         PropertyValue[] propertiesResult = (PropertyValue[]) item.properties;

         DatastoreClusterSdrsRulesData rulesData = new DatastoreClusterSdrsRulesData();
         rulesData.dsClusterRef = dsClusterRef;

         for (PropertyValue prop : propertiesResult) {
            if (DS_CLUSTER_RULES_PROPERTY_NAME.equals(prop.propertyName)) {
               // A null value becomes an empty array; a property absent from the item keeps the
               // holder's initial empty array.
               rulesData.podConfigRule =
                     prop.value != null ? (RuleInfo[]) prop.value : new RuleInfo[0];
            } else if (DS_CLUSTER_VM_CONFIG_PROPERTY_NAME.equals(prop.propertyName)) {
               rulesData.vmConfigInfo =
                     prop.value != null ? (VmConfigInfo[]) prop.value : new VmConfigInfo[0];
            }
         }

         sdrsRulesConfigData.add(rulesData);
      }

      sdrsRules = buildSdrsRules(sdrsRulesConfigData, vmRef);

      return sdrsRules;
   }

   private List<SdrsRuleInfo> buildSdrsRules(
         List<DatastoreClusterSdrsRulesData> sdrsRulesConfigData, ManagedObjectReference vmRef) {
      List<SdrsRuleInfo> sdrsRules = new ArrayList<SdrsRuleInfo>();
      for (DatastoreClusterSdrsRulesData rulesData : sdrsRulesConfigData) {

         // Filtering happens before building, so the builder only sees rules and VM config entries
         // that name vmRef; these assignments overwrite the holder's unfiltered arrays.
         rulesData.podConfigRule = filterRulesByVm(rulesData.podConfigRule, vmRef);
         rulesData.vmConfigInfo = filterVmConfigByVm(rulesData.vmConfigInfo, vmRef);

         List<SdrsRuleInfo> vmAntiAffinityRules =
               SdrsRulesBuilder.buildVmAntiAffinityRules(rulesData.dsClusterRef,
                     rulesData.podConfigRule);
         List<SdrsRuleInfo> intraVmAffinityRules =
               SdrsRulesBuilder.buildIntraVmAffinityRules(rulesData.dsClusterRef,
                     rulesData.vmConfigInfo);
         List<SdrsRuleInfo> intraVmAntiAffinityRules =
               SdrsRulesBuilder.buildIntraVmAntiAffinityRules(rulesData.dsClusterRef,
                     rulesData.vmConfigInfo);

         // Within each cluster, results are ordered intra-VM affinity, then VM anti-affinity, then
         // intra-VM anti-affinity; clusters follow the order of the query's result items.
         sdrsRules.addAll(intraVmAffinityRules);
         sdrsRules.addAll(vmAntiAffinityRules);
         sdrsRules.addAll(intraVmAntiAffinityRules);
      }
      return sdrsRules;
   }

   private RuleInfo[] filterRulesByVm(RuleInfo[] rules, ManagedObjectReference vmRef) {
      List<RuleInfo> filteredRules = new ArrayList<RuleInfo>();
      // rules must not be null; extractSdrsRules always supplies at least an empty array.
      for (RuleInfo ruleInfo : rules) {
         // Only VM anti-affinity specs are kept; any other RuleInfo subtype, or a null entry, is
         // logged and dropped.
         if (!(ruleInfo instanceof AntiAffinityRuleSpec)) {
            LOGGER.warn("Unexpected SDRS rule type in datastore cluster config rules");
            continue;
         }

         AntiAffinityRuleSpec rule = (AntiAffinityRuleSpec) ruleInfo;

         // A rule is kept when its vm list contains vmRef; for example, a rule over VMs A and B is
         // kept when asking about A and dropped when asking about C.
         Boolean containsVm = containsVm(rule.vm, vmRef);
         if (containsVm) {
            filteredRules.add(rule);
         }
      }
      RuleInfo[] result = filteredRules.toArray(new RuleInfo[filteredRules.size()]);
      return result;
   }

   private VmConfigInfo[] filterVmConfigByVm(VmConfigInfo[] vmConfigInfo,
         ManagedObjectReference vmRef) {
      List<VmConfigInfo> filteredvmConfigInfo = new ArrayList<VmConfigInfo>();

      for (VmConfigInfo vmConfig : vmConfigInfo) {
         // Keeps only the config entries for this VM, comparing with ManagedObjectUtil.areEqual
         // rather than by reference identity.
         if (ManagedObjectUtil.areEqual(vmConfig.vm, vmRef)) {
            filteredvmConfigInfo.add(vmConfig);
         }
      }

      int size = filteredvmConfigInfo.size();
      VmConfigInfo[] result = filteredvmConfigInfo.toArray(new VmConfigInfo[size]);
      return result;
   }

   /**
    * Returns false for a null or empty array or a null reference, so the unboxing in
    * filterRulesByVm never meets null.
    */
   private static Boolean containsVm(ManagedObjectReference[] morArray, ManagedObjectReference mor) {
      if (morArray == null || morArray.length == 0 || mor == null) {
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
