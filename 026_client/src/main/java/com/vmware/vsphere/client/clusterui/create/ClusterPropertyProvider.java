/*
 * Answers data-service property queries for clusters and for folders or datacenters. For a cluster
 * it returns its DRS groups, optionally filtered by a text matched against group names or member
 * VM and host names, its rules with conflict data, and whether quickstart extensions apply. For a
 * folder or datacenter it builds a CreateClusterConfig holding a suggested unique cluster name and
 * capability flags read for the owning server. Lookups go through the QueryService obtained once
 * at construction, the QueryExecutor, the DataService and the ExtensionService injected through
 * the constructor.
 */
package com.vmware.vsphere.client.clusterui.create;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Capability;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.EVCMode;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.GroupInfo;
import com.vmware.vim.binding.vim.cluster.HostGroup;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.cluster.VmGroup;
import com.vmware.vim.binding.vim.host.CpuPackage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vsphere.client.cluster.rules.RuleInfoEx;
import com.vmware.vsphere.client.cluster.rules.RuleMemberInfo;
import com.vmware.vsphere.client.cluster.rules.RulesData;
import com.vmware.vsphere.client.cluster.rules.impl.ClusterRuleSpecValidator;
import com.vmware.vsphere.client.clusterui.model.VcCapability;
import com.vmware.vsphere.client.clusterui.model.create.CreateClusterConfig;
import com.vmware.vsphere.client.clusterui.model.create.EvcData;
import com.vmware.vsphere.client.clusterui.util.Util;
import com.vmware.vsphere.client.clusterui.util.VcCapabilityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class ClusterPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(ClusterPropertyProvider.class);

   /**
    * Property read from the parent folder or datacenter through the QueryExecutor to get a
    * suggested unique cluster name.
    */
   private static final String NEW_UNIQUE_CLUSTER_NAME = "newUniqueClusterName";

   /**
    * Context key and extension point id used by getHciWorkflowEnabled to filter quickstart
    * extensions by cluster.
    */
   private static final String CONTEXT_OBJECTS = "contextObjects";
   private static final String QUICKSTART_EXTENSION_POINT_ID = "vsphere.core.cluster.quickstart";

   // Property Names
   static final String GROUPS = "ClusterComputeResource/configurationEx/group";

   /**
    * Simple class names used as query target types: VIRTUAL_MACHINES and HOSTS by filterByName,
    * CLUSTERS by getGroupInfos.
    */
   private static final String[] VIRTUAL_MACHINES = {
      VirtualMachine.class.getSimpleName() };
   private static final String[] HOSTS = {
      HostSystem.class.getSimpleName() };
   private static final String[] CLUSTERS = {
      ClusterComputeResource.class.getSimpleName() };

   private final QueryExecutor _queryExecutor;
   private final DataService _dataService;
   private final ObjectReferenceService _objectReferenceService;
   private final QueryService _queryService;
   private final ExtensionService _extensionService;

   public ClusterPropertyProvider(
         DataService dataService,
         ObjectReferenceService objectReferenceService,
         QueryExecutor queryExecutor,
         QueryServiceFactory queryServiceFactory,
         ExtensionService extensionService) {
      _dataService = dataService;
      _objectReferenceService = objectReferenceService;
      _queryExecutor = queryExecutor;
      // The query service is taken once from the factory and reused by every query in this class.
      _queryService = queryServiceFactory.getQueryService();
      _extensionService = extensionService;
   }

   /**
    * With an empty filter all groups are returned as fetched. Otherwise a group is kept if its
    * name contains the filter ignoring case, or if any member VM or host has a matching name.
    * Example: filter "web", group "g1" holding a VM named "web01" is kept though "g1" does not
    * match.
    */
   @type("ClusterComputeResource")
   public GroupInfo[] getGroupsData(
         ManagedObjectReference clusterRef, String filterText) {
      // Maps each member to every group it belongs to, so a VM in two groups maps to both and both
      // are added when it matches.
      MultiValueMap<ManagedObjectReference, GroupInfo> vmGroupsByVm =
            new LinkedMultiValueMap<>();
      MultiValueMap<ManagedObjectReference, GroupInfo> hostGroupsByHost =
            new LinkedMultiValueMap<>();

      GroupInfo[] groups = getGroupInfos(clusterRef);
      if (StringUtils.isNotEmpty(filterText)) {
         // A set, so a group reached through several matching members appears once; the order of
         // the returned array is not kept.
         Set<GroupInfo> filteredGroups = new HashSet<>();
         //uses in-memory filtering, for small scale ok
         for (GroupInfo group : groups) {
            if (StringUtils.containsIgnoreCase(group.name, filterText)) {
               filteredGroups.add(group);
            } else if (group instanceof HostGroup) {
               HostGroup hostGroup = (HostGroup)group;
               ManagedObjectReference[] hosts = hostGroup.getHost();
               if (hosts != null) {
                  for (ManagedObjectReference host : hosts) {
                     hostGroupsByHost.add(host, group);
                  }
               }
            } else if (group instanceof VmGroup) {
               VmGroup vmGroup = (VmGroup)group;
               ManagedObjectReference[] vms = vmGroup.getVm();
               if (vms != null) {
                  for (ManagedObjectReference vm : vms) {
                     vmGroupsByVm.add(vm, group);
                  }
               }
            }
         }
         // Each member query runs only when some group left unmatched by name has members of that
         // kind.
         if (!vmGroupsByVm.isEmpty()) {
            List<ManagedObjectReference> filteredVms = filterByName(filterText,
                  vmGroupsByVm.keySet(), VIRTUAL_MACHINES);
            for (ManagedObjectReference vm : filteredVms) {
               filteredGroups.addAll(vmGroupsByVm.get(vm));
            }
         }
         if (!hostGroupsByHost.isEmpty()) {
            List<ManagedObjectReference> filteredHosts = filterByName(
                  filterText, hostGroupsByHost.keySet(), HOSTS);
            for (ManagedObjectReference host : filteredHosts) {
               filteredGroups.addAll(hostGroupsByHost.get(host));
            }
         }

         // Groups whose name does not match and which have no matching members are dropped here.
         groups = filteredGroups.toArray(new GroupInfo[0]);
      }

      return groups;
   }

   private GroupInfo[] getGroupInfos(ManagedObjectReference clusterRef) {
      // Selects the group property of the cluster whose model key equals clusterRef; only the
      // first result item is read.
      ResultSet groupsResultSet = _queryService
            .select(GROUPS)
            .from(CLUSTERS)
            .where(
                  new PropertyPredicate(
                        "@modelKey",
                        PropertyPredicate.ComparisonOperator.EQUAL,
                        clusterRef))
                        .opId("get-cluster-groups")
                        .fetch();
      List<ResourceItem> resourceItem = groupsResultSet.getItems();
      GroupInfo[] result;
      if (CollectionUtils.isNotEmpty(resourceItem)) {
         result = (GroupInfo[])resourceItem.get(0).get(GROUPS);
      } else {
         result = new GroupInfo[0];
      }
      // Never returns null: no result item or a null property both give an empty array.
      return result != null ? result : new GroupInfo[0];
   }

   /**
    * Sends one query combining an IN predicate over all members with a case-insensitive name match
    * and returns the model keys found; an empty set returns an empty list without querying.
    */
   private List<ManagedObjectReference> filterByName(String filterText,
         Set<ManagedObjectReference> objects, String[] targetTypes) {
      List<ManagedObjectReference> filteredObjects = new ArrayList<>();
      if (CollectionUtils.isNotEmpty(objects)) {
         ResultSet filteredVmsResultSet = _queryService
               .select("@modelKey")
               .from(targetTypes)
               .where(
                     new PropertyPredicate(
                           "@modelKey",
                           PropertyPredicate.ComparisonOperator.IN, objects),
                           PropertyPredicate.containsIgnoreCase("name",
                                 filterText)).opId("search-groups-by-member-names")
                                 .fetch();
         List<ResourceItem> resourceItems = filteredVmsResultSet.getItems();
         if (!resourceItems.isEmpty()) {
            for (ResourceItem vmItem : resourceItems) {
               filteredObjects.add((ManagedObjectReference)vmItem
                     .get("@modelKey"));
            }
         }
      }
      return filteredObjects;
   }

   @type("Folder,Datacenter")
   public CreateClusterConfig getCreateClusterConfig(ManagedObjectReference mor) {
      CreateClusterConfig config = new CreateClusterConfig();

      config.uniqueName = getClusterUniqueName(mor);

      VcCapability vcCapability = VcCapabilityUtil.getCapability(_queryService,
            mor.getServerGuid());

      if (vcCapability != null) {
         config.evcModes = getEvcModes(vcCapability.capability);
         config.hciWorkflowSupported = vcCapability.capability.hciWorkflowSupported;
         config.vsanMaxSupported = vcCapability.vsanMaxSupported;
      }

      return config;
   }

   @type("Folder,Datacenter")
   public CreateClusterConfig getCreateClusterWizardConfig(ManagedObjectReference mor) {
      CreateClusterConfig config = new CreateClusterConfig();

      config.uniqueName = getClusterUniqueName(mor);

      VcCapability vcCapability = VcCapabilityUtil.getCapability(_queryService,
            mor.getServerGuid());

      if (vcCapability != null) {
         config.hciWorkflowSupported = vcCapability.capability.hciWorkflowSupported;
         config.lifecycleManagementSupported = vcCapability.capability.lifecycleManagementSupported;
         config.hostSeedingSupported= vcCapability.capability.hostSeedingSupported;
         config.configManagerSupported = vcCapability.capability.configMgmtSupported;
         config.vsanMaxSupported = vcCapability.vsanMaxSupported;
      }

      return config;
   }

   /**
    * Get rules data
    *
    * @param clusterRef
    */
   @type("ClusterComputeResource")
   public RulesData getRulesData(ManagedObjectReference clusterRef) throws Exception {
      // The validator is built with null as its last argument and used here only to report
      // conflicts among rules that already exist.
      ClusterRuleSpecValidator validator =
            new ClusterRuleSpecValidator(
                  _dataService, _objectReferenceService, clusterRef, null);
      RuleInfoEx[] ruleInfoExes = validator.getConflictsForExistingRules();
      List<RuleInfo> ruleInfos = new ArrayList<>(ruleInfoExes.length);
      for (RuleInfoEx ruleInfoEx : ruleInfoExes) {
         ruleInfos.add(ruleInfoEx.rule);
      }

      // RulesData gets the conflict entries, the plain rules in the same order, and the member
      // info values of the validator.
      RulesData rulesData =
            new RulesData(
                  ruleInfoExes, ruleInfos.toArray(new RuleInfo[0]),
                  validator.getRuleMemberInfo().values().toArray(new RuleMemberInfo[0]));
      return rulesData;
   }

   @type("ClusterComputeResource")
   public boolean getHciWorkflowEnabled(ManagedObjectReference clusterRef) {
      Map<String, Object> filterContext =
            Collections.singletonMap(CONTEXT_OBJECTS, new Object[] { clusterRef });

      List<Object> hostExtensionObjects = _extensionService.getExtensionObjects(
            QUICKSTART_EXTENSION_POINT_ID, filterContext,false);

      return hostExtensionObjects != null && !hostExtensionObjects.isEmpty();
   }

   /**
    * A failed read is logged and turned into an empty name so the config is still built.
    */
   private String getClusterUniqueName(ManagedObjectReference mor) {
      try {
         return (String) _queryExecutor.getProperty(
               mor, NEW_UNIQUE_CLUSTER_NAME);
      } catch (Exception e) {
         _logger.error("Can't return cluster unique name.", e);
         return "";
      }
   }

   /**
    * Puts AMD modes first, then Intel, each in source order; modes of any other vendor are
    * dropped. Example: [intel-a, amd-b, intel-c] becomes [amd-b, intel-a, intel-c]. No supported
    * modes gives an empty array.
    */
   private EvcData[] getEvcModes(Capability capability) {
      List<EvcData> amdEvcData = new ArrayList<>();
      List<EvcData> intelEvcData = new ArrayList<>();

      EVCMode[] evcModes = capability.supportedEVCMode;

      if (ArrayUtils.isEmpty(evcModes)) {
         return new EvcData[0];
      }

      for (EVCMode mode : evcModes) {
         EvcData evcData = createEvcData(mode);

         if (CpuPackage.Vendor.amd.toString().equals(mode.vendor)) {
            amdEvcData.add(evcData);
         } else if (CpuPackage.Vendor.intel.toString().equals(mode.vendor)) {
            intelEvcData.add(evcData);
         }
      }

      List<EvcData> result = new ArrayList<>();

      result.addAll(amdEvcData);
      result.addAll(intelEvcData);

      return result.toArray(new EvcData[0]);
   }

   /**
    * Copies key, summary as description, and label; the category is a localized AMD or Intel
    * label, and for any other vendor it stays unset.
    */
   private EvcData createEvcData(EVCMode mode) {
      EvcData data = new EvcData();
      data.key = mode.key;
      data.description = mode.summary;
      data.label = mode.label;

      if (CpuPackage.Vendor.amd.toString().equals(mode.vendor)) {
         data.category = Util.getLocalizedString("evc.config.enableEvcAmdLabel"); //$NON-NLS-1$
      } else if (CpuPackage.Vendor.intel.toString().equals(mode.vendor)) {
         data.category = Util.getLocalizedString("evc.config.enableEvcIntelLabel"); //$NON-NLS-1$
      }

      return data;
   }

}
