/*
 * Serves computed cluster properties to a data query layer. Each public method tagged @type takes
 * a managed object reference, usually a cluster and in one case a folder or datacenter. It builds
 * its value from data-service property queries, calls on the managed cluster object, or remote
 * trust and attestation services. Host and VM HA summaries are built by grouping the per-object
 * PropertyValue rows a query returns, then feeding each group through private counting helpers
 * that increment fields on one shared result object. Config issues are gathered for the cluster
 * and for each of its hosts through the same per-entity helper, then merged. The data service and
 * the two trust services are fixed at construction, while the datastore retriever is optional and
 * set afterwards.
 */
package com.vmware.vsphere.client.cluster.impl;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.trusted_infrastructure.TrustAuthorityClusters;
import com.vmware.vcenter.trusted_infrastructure.TrustAuthorityClustersTypes;
import com.vmware.vcenter.trusted_infrastructure.trusted_clusters.attestation.Services;
import com.vmware.vcenter.trusted_infrastructure.trusted_clusters.attestation.ServicesTypes;
import com.vmware.vim.binding.vim.Capability;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.EVCMode;
import com.vmware.vim.binding.vim.FeatureEVCMode;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.DasAdvancedRuntimeInfo;
import com.vmware.vim.binding.vim.cluster.DasConfigInfo;
import com.vmware.vim.binding.vim.cluster.DasFailoverLevelAdvancedRuntimeInfo;
import com.vmware.vim.binding.vim.cluster.DasFdmAvailabilityState;
import com.vmware.vim.binding.vim.cluster.DasFdmHostState;
import com.vmware.vim.binding.vim.cluster.FailoverLevelAdmissionControlPolicy;
import com.vmware.vim.binding.vim.cluster.GroupInfo;
import com.vmware.vim.binding.vim.cluster.ResourceUsageSummary;
import com.vmware.vim.binding.vim.encryption.CryptoManagerKmip;
import com.vmware.vim.binding.vim.encryption.KeyProviderId;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.vm.QuestionInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.data.query.commands.DataFetchCommandFactory;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.cluster.ClusterSecurityData;
import com.vmware.vsphere.client.cluster.HaConfigIssue;
import com.vmware.vsphere.client.cluster.HaFailoverLevelPrecheckResult;
import com.vmware.vsphere.client.cluster.HostHaObject;
import com.vmware.vsphere.client.cluster.HostHaRuntimeInfo;
import com.vmware.vsphere.client.cluster.VmHaRuntimeInfo;
import com.vmware.vsphere.client.cluster.VmStateAndSlotInfo;
import com.vmware.vsphere.client.cluster.groups.GroupsFilterByNameSpec;
import com.vmware.vsphere.client.cluster.ha.proactive.FilterModel;
import com.vmware.vsphere.client.cluster.ha.proactive.ProviderModel;
import com.vmware.vsphere.client.cluster.ha.proactive.impl.FilterManager;
import com.vmware.vsphere.client.cluster.ha.proactive.impl.InfraHelper;
import com.vmware.vsphere.client.cluster.ha.proactive.impl.ProviderManager;
import com.vmware.vsphere.client.cluster.ha.vmcp.InaccessibleDatastoreInfo;
import com.vmware.vsphere.client.cluster.ha.vmcp.InaccessibleDatastoreInfoRetriever;
import com.vmware.vsphere.client.cluster.rp.MorTree;
import com.vmware.vsphere.client.cluster.rp.RpInfo;
import com.vmware.vsphere.client.cluster.rp.RpTreeSerDes;
import com.vmware.vsphere.client.cluster.rp.RpTreeSnapshotter;
import com.vmware.vsphere.client.cluster.util.EventUtil;
import com.vmware.vsphere.client.cluster.util.Util;
import com.vmware.vsphere.client.common.util.ObjectNamesRetriever;
import com.vmware.vsphere.client.drs.util.FaultsLocalizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider for Cluster module.
 */
public class ClusterServicePropertyProvider implements PropertyProviderBean {
   /**
    * Property path into the cluster's extended configuration, narrowed by the bracket filter to
    * the ClusterConfigInfoEx type; getClusterGroups reads the group array through it.
    */
   private static final String PROPERTY_CLUSTER_GROUPS =
         "configurationEx[@type='ClusterConfigInfoEx'].group";
   /**
    * Per-VM property queried by getVmHaRuntimeInfo and compared by name against each returned row,
    * so the same string must be used in the query and in the match.
    */
   private static final String DAS_VM_PROTECTION_PROPERTY =
         "summary.runtime.dasVmProtection";
   private static final String VIRTUAL_MACHINE = "VirtualMachine";
   private static final String VM_PROPERTY = "vm";
   private static final String NAME_PROPERTY = "name";
   private static final String ICON_PROPERTY = "primaryIconId";
   private static final String HOST_PROPERTY = "host";
   private static final String CONFIG_ISSUE_PROPERTY = "configIssue";

   /**
    * Read as a single String by getDefaultHardwareVersionKey.
    */
   private static final String DEFAULT_HARDWARE_VERSION_KEY =
         "configurationEx.defaultHardwareVersionKey";
   /**
    * Relation followed from the cluster to its hosts in getHostHaRuntimeInfo; HOST_PROPERTY holds
    * the same value and is the one used by getHaConfigIssues.
    */
   private static final String CLUSTER_TO_HOST_RELATION = "host";
   private static final String HOST_SYSTEM = "HostSystem";
   /**
    * Resolves to "ClusterComputeResource" and is the object type whose names getAllDsClusterNames
    * collects.
    */
   private static final String CLUSTER_TYPE =
         ClusterComputeResource.class.getSimpleName();

   private static final Log _logger = LogFactory
         .getLog(ClusterServicePropertyProvider.class);

   /**
    * Every data-service query in this class goes through this reference; it is assigned only in
    * the constructor.
    */
   private DataService _dataService;
   private final TrustAuthorityClusters _clusterService;
   private final Services _clusterAttestationService;
   /**
    * Optional; when never set, getInaccessibleDatastoreInfo returns an empty array instead of
    * calling it.
    */
   private InaccessibleDatastoreInfoRetriever _inaccessibleDatastoreInfoRetriever;

   /**
    * Stores the collaborators only; nothing is called here, so construction does no remote work.
    */
   public ClusterServicePropertyProvider(DataService dataService,
         TrustAuthorityClusters clusterTrustedService, Services clusterAttestationService) {
      _dataService = dataService;
      _clusterService = clusterTrustedService;
      _clusterAttestationService = clusterAttestationService;
   }

   /**
    * Setter for the optional retriever, which may be left unset.
    */
   public void setInaccessibleDatastoreInfoRetriever(
         InaccessibleDatastoreInfoRetriever inaccessibleDatastoreInfoRetriever) {
      _inaccessibleDatastoreInfoRetriever = inaccessibleDatastoreInfoRetriever;
   }

   /**
    * Returns true only when the server passes the version check and the trust service reports the
    * cluster's state as ENABLE; a null Info also yields false. Servers that fail the version check
    * get false without any remote call.
    */
   @type("ClusterComputeResource")
   public boolean getIsTrustedHostServicesEnabled(ManagedObjectReference clusterRef) {
      final boolean isVc68orLater = VcServiceUtil.is68VcOrLaterByServerGuid(clusterRef.getServerGuid(), true);
      if (!isVc68orLater) {
         return false;
      }
      final String nodeUuid = clusterRef.getServerGuid();
      // The remote service addresses clusters by a global id built from the moref and its server
      // node, and the invocation config routes the call to that same node.
      final String clusterId = CisIdConverter.toGlobalCisId(clusterRef, nodeUuid);
      final InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeUuid);
      TrustAuthorityClustersTypes.Info result = _clusterService.get(clusterId, invConfig);
      return result != null && TrustAuthorityClustersTypes.State.ENABLE.equals(result.getState());
   }

   /**
    * Fills a fresh ClusterSecurityData; for servers failing the version check the object is
    * returned with its defaults untouched. Attestation counts as enabled when the attestation list
    * is non-null and non-empty.
    */
   @type("ClusterComputeResource")
   public ClusterSecurityData getClusterSecurityData(ManagedObjectReference clusterRef) throws Exception {
      final ClusterSecurityData result = new ClusterSecurityData();
      final boolean isVc68orLater = VcServiceUtil.is68VcOrLaterByServerGuid(clusterRef.getServerGuid(), true);
      if (!isVc68orLater) {
         return result;
      }
      final ManagedObjectReference rootFolderRef = ManagedObjectUtil.getRootFolder(clusterRef.getServerGuid());
      final String nodeUuid = clusterRef.getServerGuid();
      final String clusterId = CisIdConverter.toGlobalCisId(clusterRef, nodeUuid);
      final InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeUuid);
      
      // Read from the root folder rather than the cluster; the cast unboxes the value, so the
      // property must come back non-null.
      final boolean isTrustedClusterAvailable = (Boolean) QueryUtil.getProperty
            (_dataService, rootFolderRef, "isTrustedClusterAvailable");
      final CryptoManagerKmip cryptoManagerKmip = Util.getCryptoManager(rootFolderRef);
      // The lookup with false decides the mode: a null result marks the cluster as using the
      // default provider, whose id then comes from the lookup with true.
      final KeyProviderId clusterKeyProvider = cryptoManagerKmip.getDefaultKmsCluster(clusterRef, false);
      final KeyProviderId defaultKeyProvider = cryptoManagerKmip.getDefaultKmsCluster(clusterRef, true);
      final List<ServicesTypes.Summary> attestationServicesSummary = _clusterAttestationService.list(
            clusterId, new ServicesTypes.FilterSpec(), invConfig);
      result.isGreenVc = isTrustedClusterAvailable;
      result.isAttestationEnabled = attestationServicesSummary != null && !attestationServicesSummary.isEmpty();
      result.isDefaultKeyProvider = clusterKeyProvider == null;
      if (result.isDefaultKeyProvider) {
         // Example: the false lookup returns null and the true lookup returns a provider with id
         // "kp1", giving isDefaultKeyProvider true and keyProviderName "kp1"; if both lookups
         // return null the name stays null.
         result.keyProviderName = (defaultKeyProvider != null) ? defaultKeyProvider.id : null;
      } else {
         result.keyProviderName = clusterKeyProvider.id;
      }
      return result;
   }

   /**
    * Uses the same id and routing as getIsTrustedHostServicesEnabled but fetches only the
    * attestation list: true when at least one service summary exists.
    */
   @type("ClusterComputeResource")
   public boolean getIsAttested(ManagedObjectReference clusterRef) {
      final boolean isVc68orLater = VcServiceUtil.is68VcOrLaterByServerGuid(clusterRef.getServerGuid(), true);
      if (!isVc68orLater) {
         return false;
      }
      
      final String nodeUuid = clusterRef.getServerGuid();
      final String clusterId = CisIdConverter.toGlobalCisId(clusterRef, nodeUuid);
      final InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeUuid);
      
      final List<ServicesTypes.Summary> attestationServicesSummary = _clusterAttestationService.list(
            clusterId, new ServicesTypes.FilterSpec(), invConfig);
      return attestationServicesSummary != null && !attestationServicesSummary.isEmpty();
   }

   /**
    * Returns the server's supported EVC modes from its ServiceInstance capability. Returns null,
    * with an error logged, when the service or its capability can't be obtained.
    */
   @type("ClusterComputeResource")
   public EVCMode[] getSupportedEvcMode(ManagedObjectReference clusterRef) {
      ServiceInstance si = getServiceInstance(clusterRef);
      if (si == null) {
         _logger.error("Could not retrieve service instance");
         return null;
      }
      Capability caps = si.getCapability();
      if (caps == null) {
         _logger.error("Could not retrieve instance caps");
         return null;
      }
      return caps.supportedEVCMode;
   }
   
   /**
    * Same lookup path as getSupportedEvcMode, reading the graphics EVC mode list instead.
    */
   @type("ClusterComputeResource")
   public FeatureEVCMode[] getSupportedGraphicsEvcMode(ManagedObjectReference clusterRef) {
      ServiceInstance si = getServiceInstance(clusterRef);
      if (si == null) {
         _logger.error("Could not retrieve service instance");
         return null;
      }
      Capability caps = si.getCapability();
      if (caps == null) {
         _logger.error("Could not retrieve instance caps");
         return null;
      }
      return caps.supportedEVCGraphicsMode;
   }
    
   /**
    * A null moref or an unresolved cluster gives null; otherwise the runtime info comes from a
    * remote call on the managed cluster object.
    */
   @type("ClusterComputeResource")
   public DasAdvancedRuntimeInfo getDasAdvancedRuntimeInfo(ManagedObjectReference clusterRef)
         throws Exception {
      if (clusterRef == null) {
         _logger.error("Null moref encountered.");
         return null;
      }

      ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil
            .getManagedObject(clusterRef);

      if (cluster == null) {
         _logger.error("Could not retrieve ClusterComputeResource");
         return null;
      }

      return cluster.retrieveDasAdvancedRuntimeInfo();
   }

   /**
    * Reads all groups, then narrows them to the names in filterSpec; it passes true so the filter
    * may stop early once every requested name has been matched.
    */
   @type("ClusterComputeResource")
   public GroupInfo[] getClusterGroups(ManagedObjectReference clusterRef,
         GroupsFilterByNameSpec filterSpec) throws Exception {
      GroupInfo[] clusterGroups = getClusterGroups(clusterRef);
      clusterGroups = filterGroupsByName(clusterGroups, filterSpec, true);

      return clusterGroups;
   }
   
   @type("ClusterComputeResource")
   public HostHaRuntimeInfo getHostHaRuntimeInfo(ManagedObjectReference clusterRef)
         throws Exception {
      if (clusterRef == null) {
         _logger.error("Null moref encountered.");
         return null;
      }

      // One query returns rows for every host under the cluster, one PropertyValue per host per
      // property, so the rows must be regrouped by host before counting.
      PropertyValue[] pv = QueryUtil.getPropertiesForRelatedObjects(_dataService,
            clusterRef, CLUSTER_TO_HOST_RELATION, HOST_SYSTEM, new String[] {
                  "name", "summary.runtime.dasHostState",
                  "summary.runtime.connectionState", "summary.runtime.standbyMode",
                  "summary.runtime.inMaintenanceMode" });

      HostHaRuntimeInfo hostInfo = new HostHaRuntimeInfo();

      // Each row's resourceObject identifies its host; the first row for a host creates its
      // HostHaObject, and every row is then set on it.
      Map<ManagedObjectReference, HostHaObject> hostsMap = new HashMap<ManagedObjectReference, HostHaObject>();
      for (PropertyValue propertyValue : pv) {
         if (hostsMap.get(propertyValue.resourceObject) == null) {
            hostsMap.put((ManagedObjectReference) propertyValue.resourceObject,
                  new HostHaObject());
         }

         hostsMap.get(propertyValue.resourceObject).set(propertyValue);
      }

      // The four helpers each add to the shared hostInfo counters and return independently, so a
      // host with a null field is skipped only by the helper that needs that field.
      for (HostHaObject host : hostsMap.values()) {
         updateHostAvailabilityState(hostInfo, host);
         updateDisconnectedFromVcCount(hostInfo, host);
         updateStandbyModeCount(hostInfo, host);
         updateInMaintenanceModeCount(hostInfo, host);
      }
      // The map size is the host count, so a cluster without hosts leaves hostsNotConnectedCount
      // untouched.
      int numOfHostsInCluster = hostsMap.size();
      udpateHostsNotConnectedCount(hostInfo, numOfHostsInCluster);

      return hostInfo;
   }

   /**
    * Counts protected and unprotected VMs of the cluster from each VM's HA protection state; rows
    * for other properties, or with a null state, add nothing.
    */
   @type("ClusterComputeResource")
   public VmHaRuntimeInfo getVmHaRuntimeInfo(ManagedObjectReference clusterRef)
         throws Exception {
      if (clusterRef == null) {
         _logger.error("Null moref encountered.");
         return null;
      }

      PropertyValue[] pv = QueryUtil.getPropertiesForRelatedObjects(_dataService,
            clusterRef, VM_PROPERTY, VIRTUAL_MACHINE,
            new String[] { DAS_VM_PROTECTION_PROPERTY });

      VmHaRuntimeInfo vmInfo = new VmHaRuntimeInfo();

      for (PropertyValue p : pv) {
         if (p.propertyName.equals(DAS_VM_PROTECTION_PROPERTY)) {
            updateVmDasCount(vmInfo, (RuntimeInfo.DasProtectionState) p.value);
         }
      }

      return vmInfo;
   }

   /**
    * Collects HA configuration issues for the cluster itself and for each of its hosts, with
    * cluster issues first in the array. Returns null, not an empty array, when there is no issue
    * at all.
    */
   @type("ClusterComputeResource")
   public HaConfigIssue[] getHaConfigIssues(ManagedObjectReference clusterRef)
         throws Exception {
      if (clusterRef == null) {
         _logger.error("Null moref encountered.");
         return null;
      }

      // The cluster query asks for no dasHostState, so issues for the cluster get no hostRole; the
      // host query includes it.
      PropertyValue[] clusterProperties = QueryUtil.getProperties(_dataService,
            clusterRef, new String[] { CONFIG_ISSUE_PROPERTY, NAME_PROPERTY,
                  ICON_PROPERTY });
      PropertyValue[] hostProperties = QueryUtil.getPropertiesForRelatedObjects(
            _dataService, clusterRef, HOST_PROPERTY, HOST_SYSTEM, new String[] {
                  CONFIG_ISSUE_PROPERTY, NAME_PROPERTY,
                  "summary.runtime.dasHostState", ICON_PROPERTY });

      List<HaConfigIssue> clusterConfigIssues = null;
      List<HaConfigIssue> hostsConfigIssues = null;

      if (clusterProperties != null && clusterProperties.length > 0) {
         clusterConfigIssues = getConfigIssuesForEntity(clusterRef,
               clusterProperties);
      }

      if (hostProperties != null && hostProperties.length > 0) {
         hostsConfigIssues = getConfigIssuesForHosts(hostProperties);
      }

      // Example: 2 cluster issues and 3 host issues give issuesCount 5, which sizes the merged
      // list exactly.
      int issuesCount = (clusterConfigIssues == null ? 0 : clusterConfigIssues.size())
            + (hostsConfigIssues == null ? 0 : hostsConfigIssues.size());
      if (issuesCount == 0) {
         return null;
      }

      List<HaConfigIssue> configIssues = new ArrayList<HaConfigIssue>(issuesCount);
      if (clusterConfigIssues != null) {
         configIssues.addAll(clusterConfigIssues);
      }
      if (hostsConfigIssues != null) {
         configIssues.addAll(hostsConfigIssues);
      }

      return configIssues.toArray(new HaConfigIssue[0]);
   }

   /**
    * Requires a config whose admission policy is failover-level and asks the cluster to check the
    * reconfiguration. Reports the total VM count plus, for VMs needing more than one slot, their
    * names, states and slot counts.
    */
   @type("ClusterComputeResource")
   public HaFailoverLevelPrecheckResult getReconfigureHaFailoverLevelPrecheckResult(
         ManagedObjectReference clusterRef, DasConfigInfo dasConfigInfo)
         throws Exception {
      // Each invalid input is both logged and raised as IllegalArgumentException with the same
      // text, so callers see the reason.
      if (clusterRef == null) {
         _logger.error("Null cluster moref encountered.");
         throw new IllegalArgumentException("Null cluster moref encountered.");
      }
      if (dasConfigInfo == null) {
         _logger.error("Null dasConfigInfo specified.");
         throw new IllegalArgumentException("Null dasConfigInfo specified.");
      }
      if (dasConfigInfo.admissionControlPolicy == null) {
         _logger.error("Null admissionControlPolicy specified.");
         throw new IllegalArgumentException("Null admissionControlPolicy specified.");
      }
      if (!(dasConfigInfo.admissionControlPolicy
            instanceof FailoverLevelAdmissionControlPolicy)) {
         _logger.error("The admissionControlPolicy must be instance of "
               + "FailoverLevelAdmissionControlPolicy.");
         throw new IllegalArgumentException("The admissionControlPolicy must be instance of "
               + "FailoverLevelAdmissionControlPolicy.");
      }

      ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil
            .getManagedObject(clusterRef);
      // The check's admission result must carry failover-level advanced info; any other subtype
      // raises IllegalStateException below.
      DasAdvancedRuntimeInfo advancedRuntimeInfo = cluster
            .checkReconfigureDas(dasConfigInfo, true)
            .getAdmission()
            .getAdvancedInfo();
      if (!(advancedRuntimeInfo instanceof DasFailoverLevelAdvancedRuntimeInfo)) {
         _logger.error("The expected DasAdvancedRuntimeInfo is not an instance of "
               + "DasFailoverLevelAdvancedRuntimeInfo");
         throw new IllegalStateException("The expected DasAdvancedRuntimeInfo is "
               + "not an instance of DasFailoverLevelAdvancedRuntimeInfo");
      }

      DasFailoverLevelAdvancedRuntimeInfo failoverLevelAdvancedRuntimeInfo = (DasFailoverLevelAdvancedRuntimeInfo) advancedRuntimeInfo;
      DasFailoverLevelAdvancedRuntimeInfo.VmSlots[] vmSlots = 
            failoverLevelAdvancedRuntimeInfo.getVmsRequiringMultipleSlots();

      HaFailoverLevelPrecheckResult precheckResult = new HaFailoverLevelPrecheckResult();
      precheckResult.totalVms = failoverLevelAdvancedRuntimeInfo.totalVms;
      // When no VM needs multiple slots, vmsRequiringMultipleSlots is left as the new object has
      // it and only totalVms is set.
      if (vmSlots != null && vmSlots.length > 0) {
         VmStateAndSlotInfo[] vmInfos = new VmStateAndSlotInfo[vmSlots.length];
         // vmMors and vmInfos share indexes, so the batch property query below covers exactly the
         // VMs listed in vmSlots.
         ManagedObjectReference[] vmMors = new ManagedObjectReference[vmSlots.length];

         // Initialize VM mors and vmInfos from vmSlots arrays
         for (int i = 0; i < vmSlots.length; i++) {
            vmMors[i] = vmSlots[i].vm;
            vmInfos[i] = new VmStateAndSlotInfo();
            vmInfos[i].vmMor = vmSlots[i].vm;
            vmInfos[i].requiredSlots = vmSlots[i].slots;
         }

         // One batched query for all VMs; each returned row carries its VM in resourceObject
         // together with a single property.
         PropertyValue[] vmsProperties = QueryUtil.getProperties(_dataService,
               vmMors,
               new String[] { "name", "overallStatus", "runtime.powerState",
                     "runtime.question", "runtime.faultToleranceState", "ftRole" });

         // Each row is compared with every info by moref, so the cost grows as rows times VMs. The
         // row's property name selects the field it fills, and unknown names are ignored. Example:
         // a row (vm-1, "runtime.powerState", poweredOn) sets powerState on the info whose vmMor
         // is vm-1.
         for (PropertyValue pv : vmsProperties) {
            for (VmStateAndSlotInfo vmInfo : vmInfos) {
               if (pv.resourceObject.equals(vmInfo.vmMor)) {
                  if (pv.propertyName.equals("name")) {
                     vmInfo.vmName = (String) pv.value;
                  } else if (pv.propertyName.equals("overallStatus")) {
                     vmInfo.overallStatus = (ManagedEntity.Status) pv.value;
                  } else if (pv.propertyName.equals("runtime.powerState")) {
                     vmInfo.powerState = (VirtualMachine.PowerState) pv.value;
                  } else if (pv.propertyName.equals("runtime.question")) {
                     vmInfo.questionInfo = (QuestionInfo) pv.value;
                  } else if (pv.propertyName.equals("runtime.faultToleranceState")) {
                     vmInfo.ftState = (VirtualMachine.FaultToleranceState) pv.value;
                  } else if (pv.propertyName.equals("ftRole")) {
                     vmInfo.ftRole = (Integer) pv.value;
                  }
               }
            }
         }
         precheckResult.vmsRequiringMultipleSlots = vmInfos;
      }

      return precheckResult;
   }

   /**
    * Snapshots the cluster's resource pool tree and returns it serialized to bytes.
    * Validate.notNull throws NullPointerException for a null moref before any query runs.
    */
   @type("ClusterComputeResource")
   public byte[] getRpTreeSnapshot(ManagedObjectReference clusterRef) throws Exception {
      Validate.notNull(clusterRef);

      DataFetchCommand dataFetchCommand = DataFetchCommandFactory.getDataFetchCommand(_dataService);
      RpTreeSnapshotter rpTreeSnapshoter = new RpTreeSnapshotter(dataFetchCommand);
      MorTree<ManagedObjectReference, RpInfo> rpTree;
      // Failures in either stage are logged and rethrown as a plain Exception with a localized
      // message, keeping the original as the cause. The two stages use different message keys, so
      // the caller can tell them apart.
      try {
         rpTree = rpTreeSnapshoter.snaphotRpTree(clusterRef);
      } catch (Exception e) {
         _logger.error("Error occured during retrieving of cluster rp tree", e);
         Exception localizedEx = new Exception(Util.getLocalizedString(
               "rp.error.retrieve.rpTreeSnapshot"), e);
         throw localizedEx;
      }

      RpTreeSerDes rpTreeSerDes = new RpTreeSerDes();
      try {
         byte[] rpTreeBytes = rpTreeSerDes.serialize(rpTree);
         return rpTreeBytes;
      } catch (Exception e) {
         _logger.error("Error occured during serialization of cluster rp tree", e);
         Exception localizedEx = new Exception(Util.getLocalizedString(
               "rp.error.serialization"), e);
         throw localizedEx;
      }
   }

   @type("ClusterComputeResource")
   public ResourceUsageSummary getResourceUsage(ManagedObjectReference clusterRef) throws Exception {
      // Resolves the managed cluster object and returns its resource usage summary as the call
      // gives it.
      ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil.getManagedObject(clusterRef);
      ResourceUsageSummary usage = cluster.getResourceUsage();
      return usage;
   }

   @type("ClusterComputeResource")
   public String getDefaultHardwareVersionKey(ManagedObjectReference clusterRef) throws Exception {
      // Single-property read through the data service, cast to String.
      String defaultHardwareVersionKey = (String) QueryUtil.getProperty(_dataService, clusterRef, DEFAULT_HARDWARE_VERSION_KEY);
      return defaultHardwareVersionKey;
   }

   /**
    * Delegates to the optional retriever and passes its result on unchanged; without a retriever
    * this method returns an empty array.
    */
   @type("ClusterComputeResource")
   public InaccessibleDatastoreInfo[] getInaccessibleDatastoreInfo(ManagedObjectReference clusterRef)
         throws Exception {
      InaccessibleDatastoreInfo[] inaccessibleDsInfos = new InaccessibleDatastoreInfo[0];
      
      if (_inaccessibleDatastoreInfoRetriever != null) {
         inaccessibleDsInfos = _inaccessibleDatastoreInfoRetriever.getInaccessibleDatastoreInfo(clusterRef);
      }
      
      return inaccessibleDsInfos;
   }

   @type("ClusterComputeResource")
   public ProviderModel[] getHealthUpdateProviders(ManagedObjectReference clusterRef) throws Exception {
      if (clusterRef == null) {
         _logger.error("Null moref encountered.");
         return null;
      }

      // The helper must be initialized before the manager uses it; manager.initialize() returns
      // the manager itself, so the valid providers are read in the same chain.
      InfraHelper controller = new InfraHelper(clusterRef);
      controller.initialize();

      ProviderManager manager = new ProviderManager(controller);
      
      return manager.initialize().getValidProviders();
   }

   /**
    * Returns the filter for one health update provider. Returns null for a null moref, a null or
    * empty providerId, or any exception while building the filter; exceptions are logged, not
    * rethrown.
    */
   @type("ClusterComputeResource")
   public FilterModel getFilterForProvider(ManagedObjectReference clusterRef, String providerId) throws Exception {
      if (clusterRef == null) {
         _logger.error("Null moref encountered.");
         return null;
      }

      if (providerId == null || providerId.isEmpty()) {
         _logger.error("Null providerId encountered.");
         return null;
      }

      try{
         InfraHelper infraHelper = new InfraHelper(clusterRef);
         infraHelper.initialize();
         FilterManager manager =
                 new FilterManager(infraHelper);
         // The calls run on one manager in this order: reset, then setProvider with the requested
         // id, then getFilter for the result.
         return manager.reset().setProvider(providerId).getFilter();
      }catch(Exception ex) {
         _logger.error("Exception occurred while fetching the FilterList" + ex);
         return null;
      }
   }

   /**
    * Never returns null: a missing group property becomes an empty array, which filterGroupsByName
    * then returns unchanged.
    */
   private GroupInfo[] getClusterGroups(ManagedObjectReference clusterRef)
         throws Exception {
      GroupInfo[] clusterGroups = (GroupInfo[]) QueryUtil.getProperty(_dataService,
            clusterRef, PROPERTY_CLUSTER_GROUPS);
      return (clusterGroups != null ? clusterGroups : new GroupInfo[0]);
   }

   /**
    * Keeps the groups whose name equals any name in filterSpec, in the order of clusterGroups.
    * When areGroupsUniqueByName is true, numberOfGroupsSearched counts down on each match and the
    * scan stops at zero. Example: names ["a","b"] with groups a, c, b, d: a matches (1 left), c is
    * skipped, b matches (0 left), and d is never examined.
    */
   private GroupInfo[] filterGroupsByName(GroupInfo[] clusterGroups,
         GroupsFilterByNameSpec filterSpec, Boolean areGroupsUniqueByName) {
      // Check for special cases: no filter is specified, the filter specification
      // does not contain any group names or there are no initial cluster groups.
      // In all these cases the method should return the initial cluster groups.
      if (filterSpec == null || ArrayUtils.isEmpty(filterSpec.names)
            || ArrayUtils.isEmpty(clusterGroups)) {
         return clusterGroups;
      }

      ArrayList<GroupInfo> resultGroups = new ArrayList<GroupInfo>();
      int numberOfGroupsSearched = filterSpec.names.length;
      for (GroupInfo group : clusterGroups) {
         // At most one match is recorded per group, since both branches after a match leave the
         // inner loop.
         for (String name : filterSpec.names) {
            if (!group.name.equals(name)) {
               continue;
            }

            resultGroups.add(group);
            numberOfGroupsSearched--;

            if (areGroupsUniqueByName && numberOfGroupsSearched == 0) {
               break;
            }
            break;
         }

         // Repeats the zero check to leave the outer loop too. If filterSpec repeats a name, as in
         // ["a","a"], the counter cannot reach zero and every group is scanned.
         if (areGroupsUniqueByName && numberOfGroupsSearched == 0) {
            break;
         }
      }

      GroupInfo[] result = resultGroups.toArray(new GroupInfo[0]);
      return result;
   }

   /**
    * Maps the host's FDM availability state to one counter; for the master state it records the
    * host's name instead of counting the host. A host whose dasState is null is skipped. The retry
    * state counts toward both retrying and initializing, while election and uninitialized count
    * only as initializing; states not listed change nothing.
    */
   private void updateHostAvailabilityState(HostHaRuntimeInfo hostInfo, HostHaObject host) {
      if (hostInfo == null) {
         _logger.error("hostInfo is null.");
         return;
      }
      if (host.getDasState() == null) {
         // Ignore this host.
         _logger.error("dasState is null.");
         return;
      }
      DasFdmAvailabilityState availabilityState = host.getHaState();
      if (availabilityState == DasFdmAvailabilityState.master) {
         // If more than one host reports master, the name from the last one visited in map order
         // is kept.
         hostInfo.masterName = (String) host.get(NAME_PROPERTY);
      } else if (availabilityState == DasFdmAvailabilityState.connectedToMaster) {
         hostInfo.hostsConnectedCount++;
      } else if (availabilityState == DasFdmAvailabilityState.networkPartitionedFromMaster) {
         hostInfo.networkPartitionedCount++;
      } else if (availabilityState == DasFdmAvailabilityState.networkIsolated) {
         hostInfo.networkIsolatedCount++;
      } else if (availabilityState == DasFdmAvailabilityState.fdmUnreachable) {
         hostInfo.agentUnreachableCount++;
      } else if (availabilityState == DasFdmAvailabilityState.hostDown) {
         hostInfo.hostsUnreachableCount++;
      } else if (availabilityState == DasFdmAvailabilityState.initializationError) {
         hostInfo.configErrorCount++;
      } else if (availabilityState == DasFdmAvailabilityState.retry) {
         hostInfo.agentRetryingCount++;
         hostInfo.agentInitializingCount++;
      } else if (availabilityState == DasFdmAvailabilityState.election ||
                 availabilityState == DasFdmAvailabilityState.uninitialized) {
         hostInfo.agentInitializingCount++;
      }
   }

   /**
    * Counts hosts disconnected from the server and, among those, the ones whose HA state is
    * uninitializationError; a null connection state skips the host.
    */
   private void updateDisconnectedFromVcCount(HostHaRuntimeInfo hostInfo,
                                              HostHaObject host) {
      if (hostInfo == null) {
         _logger.error("hostInfo is null.");
         return;
      }

      if (host.getConnectionState() == null) {
         // Ignore this host.
         _logger.error("connectionState is null.");
         return;
      }

      if (host.getConnectionState() == HostSystem.ConnectionState.disconnected) {
          hostInfo.hostsDisconnectedFromVcCount++;
          if (host.getHaState() == DasFdmAvailabilityState.uninitializationError) {
              hostInfo.hostsDisconnectedWithUninitError++;
          }
      }
   }

   /**
    * Same pattern for standby: only StandbyMode.in counts, with a sub-count for
    * uninitializationError.
    */
   private void updateStandbyModeCount(HostHaRuntimeInfo hostInfo,
         HostHaObject host) {
      if (hostInfo == null) {
         _logger.error("hostInfo is null.");
         return;
      }

      if (host.getStandbyMode() == null) {
         _logger.error("standbyMode is null.");
         return;
      }

      if (host.getStandbyMode() == HostSystem.StandbyMode.in) {
         hostInfo.hostsInStandByCount++;
         if (host.getHaState() == DasFdmAvailabilityState.uninitializationError) {
            hostInfo.hostsInStandByWithUninitError++;
         }
      }
   }

   /**
    * Same pattern for maintenance mode; the Boolean is checked for null first because the
    * condition below unboxes it.
    */
   private void updateInMaintenanceModeCount(HostHaRuntimeInfo hostInfo,
         HostHaObject host) {
      if (hostInfo == null) {
         _logger.error("hostInfo is null.");
         return;
      }

      if (host.isInMaitenanceMode() == null) {
         _logger.error("maintenanceMode is null.");
         return;
      }

      if (host.isInMaitenanceMode()) {
         hostInfo.hostsInMaitenanceModeCount++;
         if (host.getHaState() == DasFdmAvailabilityState.uninitializationError) {
            hostInfo.hostsInMaintenanceWithUninitError++;
         }
      }
   }

   /**
    * Example: 6 hosts with 3 connectedToMaster give 6 - (3 + 1) = 2. The extra one is subtracted
    * because the master state does not increment hostsConnectedCount.
    */
   private void udpateHostsNotConnectedCount(HostHaRuntimeInfo hostInfo,
         int numOfHostsInCluster) {
      // This method only calculates all the hosts included in HA
      // that are not connected.
      if (numOfHostsInCluster > 0) {
         hostInfo.hostsNotConnectedCount = numOfHostsInCluster - (hostInfo.hostsConnectedCount + 1);
      }
   }

   /**
    * Each non-null protection state adds to exactly one of the two VM counters, chosen by
    * isDasProtected.
    */
   private void updateVmDasCount(VmHaRuntimeInfo vmInfo,
         RuntimeInfo.DasProtectionState protectionState) {
      if (vmInfo == null) {
         _logger.error("vmInfo is null.");
         return;
      }

      if (protectionState == null) {
         _logger.error("protectionState is null.");
         return;
      }

      if (protectionState.isDasProtected()) {
         vmInfo.protectedVmsCount++;
      } else {
         vmInfo.notProtectedVmCount++;
      }
   }

   /**
    * Reads the name, icon, issue events and, for hosts, the HA host state from one entity's rows,
    * then builds one HaConfigIssue per event. Returns an empty list when the issue property is
    * absent or holds no events.
    */
   private static List<HaConfigIssue> getConfigIssuesForEntity(
         ManagedObjectReference entity, PropertyValue[] properties) {
      String name = null;
      String icon = null;
      String hostState = null;
      Event[] issues = null;

      for (PropertyValue property : properties) {
         if (property.propertyName.equals(NAME_PROPERTY)) {
            name = (String) property.value;
         }
         if (property.propertyName.equals("summary.runtime.dasHostState")) {
            hostState = ((DasFdmHostState) property.value).state;
         }
         if (property.propertyName.equals(CONFIG_ISSUE_PROPERTY)) {
            issues = (Event[]) property.value;
         }
         if (property.propertyName.equals(ICON_PROPERTY)) {
            icon = (String) property.value;
         }
      }

      int issueCount = (issues == null ? 0 : issues.length);
      List<HaConfigIssue> configIssues = new ArrayList<HaConfigIssue>(issueCount);

      if (issueCount > 0) {
         // The service lookup runs once per entity, and only when there are issues; it is needed
         // to categorize each event.
         VcService service = VimSessionUtil.getService(entity.getServerGuid());

         for (Event issue : issues) {
            HaConfigIssue haConfigIssue = new HaConfigIssue();
            haConfigIssue.entity = entity;
            haConfigIssue.entityName = name;
            haConfigIssue.entityIcon = icon;
            haConfigIssue.issueCategory = EventUtil.getEventCategory(issue, service);

            // Overwrites the event's fullFormattedMessage in place with the localized HA message
            // before attaching the event.
            issue.fullFormattedMessage = FaultsLocalizationUtil.getHAIssueMessage(issue);
            haConfigIssue.issue = issue;

            if (hostState != null) {
               // The state string must name a DasFdmAvailabilityState constant, otherwise
               // Enum.valueOf throws IllegalArgumentException. Master maps to the master role and
               // every other state to slave.
               DasFdmAvailabilityState hostFdmState = Enum.valueOf(
                     DasFdmAvailabilityState.class, hostState);
               if (hostFdmState == DasFdmAvailabilityState.master) {
                  haConfigIssue.hostRole = HaConfigIssue.HostRole.master;
               } else {
                  haConfigIssue.hostRole = HaConfigIssue.HostRole.slave;
               }
            }

            configIssues.add(haConfigIssue);
         }
      }

      return configIssues;
   }

   /**
    * Groups host rows by host moref, runs the per-entity builder on each group and concatenates
    * the results; the host order follows HashMap iteration and is unspecified.
    */
   private static List<HaConfigIssue> getConfigIssuesForHosts(
         PropertyValue[] properties) {
      Map<ManagedObjectReference, List<PropertyValue>> propertiesPerHost = 
            new HashMap<ManagedObjectReference, List<PropertyValue>>();

      for (PropertyValue property : properties) {
         if (propertiesPerHost.get(property.resourceObject) == null) {
            propertiesPerHost.put((ManagedObjectReference) property.resourceObject,
                  new ArrayList<PropertyValue>());
         }

         propertiesPerHost.get(property.resourceObject).add(property);
      }

      List<HaConfigIssue> configIssues = new ArrayList<HaConfigIssue>();

      for (Map.Entry<ManagedObjectReference, List<PropertyValue>> entry : propertiesPerHost
            .entrySet()) {
         List<PropertyValue> propertyList = entry.getValue();

         configIssues.addAll(getConfigIssuesForEntity(entry.getKey(),
               propertyList.toArray(new PropertyValue[0])));
      }

      return configIssues;
   }

   /**
    * Passes the existing cluster names, the localized default base and a space separator to
    * StringUtil.getIndexedString, and returns the name it produces.
    */
   @type("Folder,Datacenter")
   public String getNewUniqueClusterName(ManagedObjectReference context) {
      ArrayList<String> existingNames = getAllDsClusterNames(context);
      String dsClusterBase = Util.getLocalizedString("cluster.defaultName");
      String newUniqueDsClusterName = StringUtil.getIndexedString(
            existingNames, dsClusterBase, " ");
      return newUniqueDsClusterName;
   }

   /**
    * Any query failure is logged and yields null instead of a list. The localized base is passed
    * to the retriever together with the cluster type.
    */
   private ArrayList<String> getAllDsClusterNames(ManagedObjectReference context) {
      ArrayList<String> existingNames = null;
      String dsClusterBase = Util.getLocalizedString("cluster.defaultName");
      try {
         existingNames = ObjectNamesRetriever.getNamesOfAllObjectsWithinDatacenter(
               _dataService, context, CLUSTER_TYPE, dsClusterBase);
      } catch (Exception e) {
         _logger.error(e);
      }
      return existingNames;
   }

   /**
    * Returns null for a null moref or when no service exists for its server guid; both callers log
    * that case and return null themselves.
    */
   private ServiceInstance getServiceInstance(ManagedObjectReference mo) {
      if (mo == null) {
         return null;
      }
      VcService vc = VimSessionUtil.getService(mo.getServerGuid());
      if (vc == null) {
         return null;
      }
      return vc.getServiceInstance();
   }
}
