package com.vmware.vsphere.client.dscluster.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.AntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.derivedproperty.DerivedPropertyProviderAdapter;
import com.vmware.vsphere.client.drs.model.VmMonitorTargetData;
import com.vmware.vsphere.client.dscluster.model.configuration.SdrsRuleListItemData;
import com.vmware.vsphere.client.dscluster.util.SdrsRulesUtil;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRuleInfo;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRulesBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.LinkedMultiValueMap;

/**
 * A custom property provider adapter to generate the Sdrs Rules for a DS Cluster,
 * based on the configuration of the DS Cluster.
 */
public class DsClusterRulesPropertyProviderAdapter implements DerivedPropertyProviderAdapter {

   // Path to pod rules
   public static final String SDRS_RULES = "podStorageDrsEntry/storageDrsConfig/podConfig/rule";

   // Path to vm configurations (this includes intra vm affinity/anti-affinity rules)
   public static final String SDRS_VM_CONFIG = "podStorageDrsEntry/storageDrsConfig/vmConfig";

   // The name of the derived property
   static final String COMPUTED_SDRS_RULES = "computedSdrsRules";

   // helper array
   static final String[] VIRTUAL_MACHINES = new String[] { VirtualMachine.class.getSimpleName() };

   private final QueryService _queryService;
   private final QueryBindingService _queryBindingService;

   /**
    * Rule arrays left after name filtering; filterRulesDataByName always sets both fields to
    * arrays, which may be empty but are never null.
    */
   private final class FilteredRulesData {
      RuleInfo[] sdrsPodRules;
      VmConfigInfo[] sdrsVmRules;
   }

   public DsClusterRulesPropertyProviderAdapter(DataServiceExtensionRegistry registry, QueryService queryService,
         QueryBindingService queryBindingService) {
      // Registration declares StoragePod/computedSdrsRules with its source paths, so the adapter
      // is registered as soon as it is constructed.
      registry.registerDataAdapter(this, getTypeInfo());

      _queryService = queryService;
      _queryBindingService = queryBindingService;
   }

   // Get type info definition for the derived property
   private static TypeInfo[] getTypeInfo() {
      DerivedPropertyInfo propInfo = new DerivedPropertyInfo();
      propInfo.propertyName = COMPUTED_SDRS_RULES;
      // getProperties reads these sources back under the same SDRS_RULES and SDRS_VM_CONFIG keys,
      // so both lists must stay in step.
      propInfo.sourcePropertyNames = new String[] {
            SDRS_RULES,
            SDRS_VM_CONFIG
      };

      TypeInfo typeInfo = new TypeInfo();
      typeInfo.type = StoragePod.class.getSimpleName();
      typeInfo.properties = new String[] {
            COMPUTED_SDRS_RULES
      };
      typeInfo.derivedProperties = new DerivedPropertyInfo[] {
            propInfo
      };
      return new TypeInfo[] {
            typeInfo
      };
   }

   // Create a ResultItem
   private static ResultItem createResultItem(ManagedObjectReference dsCluster,
         SdrsRuleListItemData[] value) {
      PropertyValue propertyValue = new PropertyValue();
      propertyValue.propertyName = COMPUTED_SDRS_RULES;
      propertyValue.value = value;
      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = dsCluster;
      resultItem.properties = new PropertyValue[] {
            propertyValue
      };
      return resultItem;
   }

   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {

      // Name filter is passed as a parameter
      ParameterSpec[] parameterSpecs = propertyRequest.properties[0].parameters;
      String filterText = null;
      // Only the first parameter of the first requested property is read as the filter, and it
      // must be a String or the cast throws.
      if (!ArrayUtils.isEmpty(parameterSpecs)) {
         //we passed a single parameter
         filterText = (String) parameterSpecs[0].parameter;
      }

      DerivedPropertyData derivedData = propertyRequest.derivedPropertyData;
      // Without derived data every cluster falls through to the empty-array branch below.
      Map<Object,Map<String, Object>> propValues = derivedData != null ?
            derivedData.getSourcePropertyValuesByObject() : Collections.emptyMap();

      Object[] dsClusters = propertyRequest.objects;
      // One result item per requested object, in the same order; each object must be a
      // ManagedObjectReference.
      ResultItem[] resultItems = new ResultItem[dsClusters.length];

      // Loop through objects and generate the Sdrs Rules and their derivedProperties
      for (int index = 0; index < dsClusters.length; index++) {
         ManagedObjectReference dsCluster = (ManagedObjectReference) dsClusters[index];
         Map<String, Object> sPropValues = propValues.get(dsCluster);
         SdrsRuleListItemData[] value;

         if (sPropValues != null) {
            RuleInfo[] sdrsPodRules = (RuleInfo[]) sPropValues
                  .get(SDRS_RULES);
            VmConfigInfo[] sdrsVmRules = (VmConfigInfo[]) sPropValues
                  .get(SDRS_VM_CONFIG);
            value = getSdrsRuleListItemsData(dsCluster, filterText, sdrsPodRules, sdrsVmRules);
         } else {
            // A cluster with no source values gets an empty array rather than null.
            value = new SdrsRuleListItemData[0];
         }
         resultItems[index] = createResultItem(dsCluster, value);
      }

      ResultSet result = new ResultSet();
      result.items = resultItems;
      return result;
   }

   /**
    * Get the SdrsRuleListItemData[] for storage drs rules and vm rules (intravm rules)
    * Apply the filter text for search by rule name or for search by VM name
    */
   private SdrsRuleListItemData[] getSdrsRuleListItemsData(ManagedObjectReference dsCluster,
         String filterText, RuleInfo[] sdrsPodRules,
         VmConfigInfo[] sdrsVmRules) {
      // Null or empty filter text means no filtering; after filtering both arrays are non-null, so
      // both builders below run even when nothing matched.
      if (StringUtils.isNotEmpty(filterText)) {
         // Search text is set, so filter the rules data by it
         FilteredRulesData filteredRulesData = filterRulesDataByName(filterText, sdrsPodRules, sdrsVmRules);
         // Update the corresponding rules arrays which need to be used from this point forward
         sdrsPodRules = filteredRulesData.sdrsPodRules;
         sdrsVmRules = filteredRulesData.sdrsVmRules;
      }

      List<SdrsRuleInfo> sdrsRuleInfoList = new ArrayList<SdrsRuleInfo>();
      if (sdrsPodRules != null) {
         // Pod-level rules are added first and intra-VM rules second; the output keeps this order.
         List<SdrsRuleInfo> intraVmAntiAffinityRules = SdrsRulesBuilder.buildVmAntiAffinityRules(dsCluster, sdrsPodRules);
         sdrsRuleInfoList.addAll(intraVmAntiAffinityRules);
      }
      if (sdrsVmRules != null) {
         List<SdrsRuleInfo> intraVmAntiAffinityRules = SdrsRulesBuilder.buildIntraVmAntiAffinityRules(dsCluster, sdrsVmRules);
         sdrsRuleInfoList.addAll(intraVmAntiAffinityRules);
      }

      SdrsRuleInfo[] sdrsRuleInfos = sdrsRuleInfoList.toArray(new SdrsRuleInfo[0]);

      // Get vm data for the vms that are contained in the extracted rules
      Set<ManagedObjectReference> ruleVms = new HashSet<ManagedObjectReference>();
      // Rules without a VM are skipped, and the set removes duplicates so each VM is queried only
      // once.
      for (SdrsRuleInfo sdrsRuleInfo : sdrsRuleInfos) {
         if (sdrsRuleInfo.vm != null) {
            ruleVms.add(sdrsRuleInfo.vm);
         }
      }
      Map<ManagedObjectReference, VmMonitorTargetData> vmsByRef = new HashMap<ManagedObjectReference, VmMonitorTargetData>();
      // Avoids a query when no rule names a VM; vmsByRef then stays empty.
      if(!ruleVms.isEmpty()) {
         Collection<VmMonitorTargetData> vmsResultSet = _queryBindingService
               .prepare(VmMonitorTargetData.class).fetch(ruleVms);
         vmsByRef.putAll(SdrsRulesUtil.getVmsMapByRef(vmsResultSet));
      }

      // Generate the SdrsRuleListItemData[] based on the extracted sdrs rules.
      // vm data will be picked up from the vmsByRef.
      SdrsRuleListItemData[] sdrsRuleListItems = new SdrsRuleListItemData[sdrsRuleInfos.length];
      for(int index = 0; index < sdrsRuleInfos.length; index++) {
         sdrsRuleListItems[index] = SdrsRulesUtil.createSdrsRuleListItem(sdrsRuleInfos[index], vmsByRef);
      }

      return sdrsRuleListItems;
   }

   /**
    * Filter the pod rules and intravm rules by rule name or by vm name
    * If rule name matches or one of its members matches - we return that rule.
    */
   private FilteredRulesData filterRulesDataByName(String filterText, RuleInfo[] sdrsPodRules,
         VmConfigInfo[] sdrsVmRules) {
      // Search text is set, so filter the rules data by it
      LinkedMultiValueMap<ManagedObjectReference, RuleInfo> podRulesByVm = new LinkedMultiValueMap<ManagedObjectReference, RuleInfo>();
      // Multi-valued maps: a VM that belongs to several rules maps to all of them, e.g. one VM in
      // two anti-affinity rules gives two entries under its key.
      LinkedMultiValueMap<ManagedObjectReference, VmConfigInfo> vmRulesByVm = new LinkedMultiValueMap<ManagedObjectReference, VmConfigInfo>();
      Set<RuleInfo> filteredRules = new HashSet<RuleInfo>();
      Set<VmConfigInfo> filteredVmRules = new HashSet<VmConfigInfo>();

      // First pass - filter by name
      if (sdrsPodRules != null) {
         for (RuleInfo rule : sdrsPodRules) {
            // Filter by rule name
            if (StringUtils.containsIgnoreCase(rule.name, filterText)) {
               filteredRules.add(rule);
            } else if (rule instanceof AntiAffinityRuleSpec) {
               AntiAffinityRuleSpec vmRule = (AntiAffinityRuleSpec) rule;
               ManagedObjectReference[] vms = vmRule.vm;
               if (vms != null) {
                  for (ManagedObjectReference vm : vms) {
                     podRulesByVm.add(vm, rule);
                  }
               }
            }
         }
      }

      if (sdrsVmRules != null) {
         for (VmConfigInfo vmConfigInfo : sdrsVmRules) {
            // Filter by rule name:
            if (vmConfigInfo.intraVmAntiAffinity != null &&
                  StringUtils.containsIgnoreCase(vmConfigInfo.intraVmAntiAffinity.name, filterText)) {
               filteredVmRules.add(vmConfigInfo);
            } else if (vmConfigInfo.vm != null) {
               vmRulesByVm.add(vmConfigInfo.vm, vmConfigInfo);
            }
         }
      }

      // Second pass - map the extracted vms to the rules that contain them
      if (!podRulesByVm.isEmpty() || !vmRulesByVm.isEmpty()) {
         Set<ManagedObjectReference> vmsToFilter = new HashSet<ManagedObjectReference>();
         vmsToFilter.addAll(podRulesByVm.keySet());
         vmsToFilter.addAll(vmRulesByVm.keySet());
         // Look for these VMs against query service, and filter by name
         List<ManagedObjectReference> filteredVms = filterRuleMembersByName(filterText, vmsToFilter);
         // Collect all rules where these vms are included
         for (ManagedObjectReference vm : filteredVms) {
            if (podRulesByVm.containsKey(vm)) {
               // The sets drop a rule reached through several matching VMs, so it is returned only
               // once.
               filteredRules.addAll(podRulesByVm.get(vm));
            }
            if (vmRulesByVm.containsKey(vm)) {
               filteredVmRules.addAll(vmRulesByVm.get(vm));
            }
         }
      }

      FilteredRulesData filterData = new FilteredRulesData();
      // Order follows HashSet iteration, so the input rule order is not kept after filtering.
      filterData.sdrsPodRules = filteredRules.toArray(new RuleInfo[0]);
      filterData.sdrsVmRules = filteredVmRules.toArray(new VmConfigInfo[0]);
      return filterData;
   }

   /**
    * Gets all vms whose name matches the filterText and are part of the input vms list.
    * This call performs query against the query backing service.
    */
   private List<ManagedObjectReference> filterRuleMembersByName(String filterText,
         Set<ManagedObjectReference> objects) {
      List<ManagedObjectReference> filteredObjects = new ArrayList<ManagedObjectReference>();
      // An empty or null set returns an empty list without querying.
      if (CollectionUtils.isNotEmpty(objects)) {
         // The rule contains at least one virtual machine;
         // Fetch them and filter them by the search text
         com.vmware.cis.data.api.ResultSet filteredVmsResultSet = _queryService
               .select(new String[] { "@modelKey" })
               .from(VIRTUAL_MACHINES)
               .where(new PropertyPredicate[] {
                     new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.IN, objects),
                     PropertyPredicate.containsIgnoreCase("name", filterText)
               })
               .opId("search-sdrs-rules-by-member-names").fetch();
         // Each item's @modelKey is read back as the VM reference, the only property selected.
         List<ResourceItem> resourceItems = filteredVmsResultSet.getItems();
         if (!resourceItems.isEmpty()) {
            for (ResourceItem vmItem : resourceItems) {
               filteredObjects.add((ManagedObjectReference) vmItem
                     .get("@modelKey"));
            }
         }
      }
      return filteredObjects;
   }
}
