/*
 * Answers vSphere client data requests about network resource control on a distributed switch. It
 * looks up infrastructure traffic and VM vnic pool settings, lists the VM network adapters
 * attached to port groups bound to a given pool, computes bandwidth statistics from the switch and
 * its connected, powered-on member hosts, and prepares batch-edit limits for selected VM adapters.
 * Each annotated public method queries the DataService itself and passes the raw results to
 * private process helpers. getResourceControlVmConfig chains several of these helpers: it maps the
 * requested adapters, reads VM properties and their hosts, computes statistics for those hosts,
 * prunes adapters on other switches, then derives limits.
 */
package com.vmware.vsphere.client.dvs.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dvs.featureupgrade.ValidationCheckResult;
import com.vmware.vsphere.client.dvs.info.DvsResControlStatistics;
import com.vmware.vsphere.client.dvs.specs.DvsResControlUpgradeStatistics;
import com.vmware.vsphere.client.dvs.specs.DvsVmResControlSpec;
import com.vmware.vsphere.client.dvs.specs.VmResControlSpec;
import com.vmware.vsphere.client.network.vm.specs.VmResControlConfigInfoSpec;
import com.vmware.vsphere.client.network.vm.specs.VmVnicInfoSpec;
import com.vmware.vsphere.client.network.vm.specs.VmVnicSpec;
import com.vmware.vsphere.client.networking.util.I18nUtil;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only the two collaborators injected at construction and no per-request state, so every
 * public call issues fresh data service queries and reflects the inventory at that moment.
 */
public class DvsResControlPropertyProvider implements PropertyProviderBean {
   /**
    * The four generic properties below are requested for VMs in getVmData and for port groups in
    * getPortgroupsData; name, primaryIconId and the key must be non-empty for a VM adapter entry
    * to be kept.
    */
   private static final String PROP_NAME = "name";
   private static final String PROP_KEY = "key";
   private static final String PROP_ICON_ID = "primaryIconId";
   private static final String PROP_LABELIDS = "labelIds";

   /**
    * The switch uuid is matched against each adapter port's switchUuid and each host proxy
    * switch's dvsUuid; processing throws when it is missing.
    */
   private static final String PROP_DVS_UUID = "uuid";

   /**
    * Read as an Integer into DvsVmResControlSpec.highShareValue; when absent, the spec keeps its
    * default.
    */
   private static final String PROP_DVS_CAP_HIGH_SHARES = "capability.featuresSupported.networkResourceManagementCapability.networkResourcePoolHighShareValue";
   /**
    * Holds an array of per-traffic-class settings whose allocation reservations and limits feed
    * the statistics.
    */
   private static final String PROP_DVS_INFRASTRUCTURE_TRAFFIC = "config.infrastructureTrafficResourceConfig";
   private static final String PROP_DVS_NETWORK_RESOURCE_POOL = "config.vmVnicNetworkResourcePool";
   private static final String PROP_DVS_PNIC_CAPACITY_RATIO = "config.pnicCapacityRatioForReservation";
   /**
    * Read as an Object[] and copied into a String[], so any element that is not a String makes
    * Arrays.copyOf throw ArrayStoreException.
    */
   private static final String PROP_DVS_NETWORK_RESOURCE_POOL_NAMES = "networkResourcePoolNames";
   /**
    * Accepted in the statistics only when the returned value is a Long; otherwise the pool
    * reservation stays 0.
    */
   private static final String PROP_DVS_TOTAL_NETWORK_RESOURCE_POOL_RESERVATION = "totalNetworkResourcePoolReservation";
   /**
    * Each VnicAllocatedResource reservation in this array is summed into
    * aggregatedVmBandwidthReservation.
    */
   private static final String PROP_DVS_VIRTUAL_MACHINE_VNIC_RESERVATION = "runtime.resourceRuntimeInfo.allocatedResource";

   /**
    * Compared with EQUALS against the requested pool key to select the port groups bound to that
    * pool.
    */
   private static final String PROP_DVPG_RES_POOL_KEY = "config.vmVnicNetworkResourcePoolKey";

   /**
    * This property and the next are matched against connected and poweredOn, so hosts in any other
    * state never contribute physical NICs to the statistics.
    */
   private static final String PROP_HOST_CONNECTION_STATE = "connectionState";
   private static final String PROP_HOST_POWER_STATE = "powerState";
   private static final String PROP_HOST_PNIC = "config.network.pnic";
   private static final String PROP_HOST_PROXYSWITCH = "config.network.proxySwitch";

   /**
    * Read as VirtualDevice[]; only VirtualEthernetCard entries with a
    * DistributedVirtualPortBackingInfo backing are used.
    */
   private static final String PROP_VM_DVS_NIC = "virtualEthernetDistributedBacking";
   private static final String PROP_VM_CONNECTION_STATE = "runtime.connectionState";
   private static final String PROP_VM_CHANGE_VERSION = "config.changeVersion";
   private static final String PROP_VM_HOST = "host";

   /**
    * Port group VM count, read as an Integer and summed into the upgrade statistics.
    */
   private static final String PROP_DVPG_VM_COUNT = "vm._length";

   /**
    * Relation names used to walk from switch to port groups, from switch to member hosts and from
    * port group to VMs when building query constraints.
    */
   private static final String RELATION_PORTGROUP = "portgroup";
   private static final String RELATION_HOST = "summary.hostMember";
   private static final String RELATION_VM = "vm";

   /**
    * Assigned as highShareValue in the batch VM configuration, unlike getResourceControlVms, which
    * reads it from the switch capability.
    */
   private static final int DEFAULT_HIGH_SHARES = 100;
   /**
    * Fallback maxLimit when neither a usable link speed nor a positive VM traffic limit was found,
    * so the result never carries a zero limit.
    */
   private static final int DEFAULT_MAX_LIMIT_MBPS = 10000;

   private static Log _logger = LogFactory.getLog(DvsResControlPropertyProvider.class);

   private final DataService _dataService;

   private final DvsResControlUpgradePrerequisitesValidator _resControlUpgradePrerequisitesValidator;

   // limit max number of allowed data service constraints
   private static final int MAX_NUMBER_DATA_SERVICE_CONSTRAINTS = 50;

   /**
    * The validator is used only by getResControlUpgradePrerequisites; the data service backs every
    * other query.
    */
   public DvsResControlPropertyProvider(DataService dataService,
         DvsResControlUpgradePrerequisitesValidator resControlPrerequisiteValidator) {
      this._dataService = dataService;
      this._resControlUpgradePrerequisitesValidator = resControlPrerequisiteValidator;
   }

   /**
    * Returns the first infrastructure traffic entry whose key equals trafficKey, or null when none
    * matches. Invalid arguments are logged and also yield null, while a switch that returns no
    * properties raises an exception.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DistributedVirtualSwitch.HostInfrastructureTrafficResource getInfrastructureTrafficConfig(
         ManagedObjectReference dvsRef, String trafficKey) throws Exception {
      if (_dataService == null || dvsRef == null || StringUtil.isNullOrEmpty(trafficKey)) {
         _logger.error("Invalid argument specified.", MixedUtil.getInvalidEntityFault());
         return null;
      }
      // Only the one property is requested, so the loop below sees at most that name; the name
      // check guards against unrelated entries.
      PropertyValue[] dvsProperties = QueryUtil.getProperties(_dataService, dvsRef, new String[]{PROP_DVS_INFRASTRUCTURE_TRAFFIC});
      if (ArrayUtil.isNullOrEmpty(dvsProperties)) {
         throw new Exception(I18nUtil.text("dvs.error.notFound"));
      }
      DistributedVirtualSwitch.HostInfrastructureTrafficResource infrastructureTraffic = null;
      for (PropertyValue prop : dvsProperties) {
         if (prop.value == null) {
            continue;
         }
         if (PROP_DVS_INFRASTRUCTURE_TRAFFIC.equals(prop.propertyName)) {
            DistributedVirtualSwitch.HostInfrastructureTrafficResource[] infrastructureTrafficConfigs = (DistributedVirtualSwitch.HostInfrastructureTrafficResource[]) prop.value;
            if (!ArrayUtil.isNullOrEmpty(infrastructureTrafficConfigs)) {
               for (DistributedVirtualSwitch.HostInfrastructureTrafficResource trafficConfig : infrastructureTrafficConfigs) {
                  if (trafficKey.equals(trafficConfig.key)) {
                     infrastructureTraffic = trafficConfig;
                     break;
                  }
               }
            }
         }
      }
      return infrastructureTraffic;
   }

   /**
    * Finds the VM vnic network resource pool whose key equals resourcePoolKey. A null or empty key
    * returns null silently, unlike the logged null return for a missing service or switch
    * reference.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public VmVnicNetworkResourcePool getVmVnicResourcePoolConfig(ManagedObjectReference dvsRef,
         String resourcePoolKey) throws Exception {
      if (_dataService == null || dvsRef == null) {
         _logger.error("Invalid argument specified.", MixedUtil.getInvalidEntityFault());
         return null;
      }
      if (StringUtil.isNullOrEmpty(resourcePoolKey)) {
         return null;
      }
      PropertyValue[] dvsProperties = QueryUtil.getProperties(_dataService, dvsRef, new String[]{PROP_DVS_NETWORK_RESOURCE_POOL});
      if (ArrayUtil.isNullOrEmpty(dvsProperties)) {
         throw new Exception(I18nUtil.text("dvs.error.notFound"));
      }
      VmVnicNetworkResourcePool resourcePool = null;
      for (PropertyValue prop : dvsProperties) {
         if (prop.value == null) {
            continue;
         }
         if (PROP_DVS_NETWORK_RESOURCE_POOL.equals(prop.propertyName)) {
            VmVnicNetworkResourcePool[] resourcePoolConfigs = (VmVnicNetworkResourcePool[]) prop.value;
            if (!ArrayUtil.isNullOrEmpty(resourcePoolConfigs)) {
               for (VmVnicNetworkResourcePool config : resourcePoolConfigs) {
                  if (resourcePoolKey.equals(config.key)) {
                     resourcePool = config;
                     break;
                  }
               }
            }
         }
      }
      return resourcePool;
   }

   /**
    * Returns the pool names as a String[]. When the data service returns no properties, this
    * method returns null instead of throwing as the sibling lookups do.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public String[] getVmVnicResourcePoolNames(ManagedObjectReference dvsRef) throws Exception {
      if (_dataService == null || dvsRef == null) {
         _logger.error("Invalid argument specified.", MixedUtil.getInvalidEntityFault());
         return null;
      }
      PropertyValue[] dvsProperties = QueryUtil.getProperties(_dataService, dvsRef,
            new String[]{PROP_DVS_NETWORK_RESOURCE_POOL_NAMES});
      if (ArrayUtil.isNullOrEmpty(dvsProperties)) {
         return null;
      }
      String[] names = null;
      for (PropertyValue prop : dvsProperties) {
         if (prop.value == null) {
            continue;
         }
         // The instanceof check skips values of an unexpected shape, leaving names null.
         if (PROP_DVS_NETWORK_RESOURCE_POOL_NAMES.equals(prop.propertyName) && prop.value instanceof Object[]) {
            Object[] nameObjectArray = (Object[]) prop.value;
            names = Arrays.copyOf(nameObjectArray, nameObjectArray.length, String[].class);
         }
      }
      return names;
   }

   /**
    * Passes a null host filter, so the statistics cover every connected, powered-on member host of
    * the switch.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsResControlStatistics getResControlStatistics(
         ManagedObjectReference dvsRef) throws Exception {
      return getResControlStatistics(dvsRef, null);
   }

   /**
    * Lists one entry per VM adapter that is attached to this switch through a port group bound to
    * resourcePoolKey. The switch uuid and high-share capability are read first; a single port
    * group constraint then drives both the port group key query and the VM query.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsVmResControlSpec getResourceControlVms(ManagedObjectReference dvsRef,
         String resourcePoolKey) throws Exception {
      if (_dataService == null || dvsRef == null || StringUtil.isNullOrEmpty(resourcePoolKey)) {
         _logger.error("Invalid argument specified.", MixedUtil.getInvalidEntityFault());
         return null;
      }
      PropertyValue[] dvsProperties =
            QueryUtil.getProperties(
                  _dataService,
                  dvsRef,
                  new String[] {
                        PROP_DVS_UUID,
                        PROP_DVS_CAP_HIGH_SHARES});
      // An empty property set means the switch could not be resolved, so the call fails before
      // running the port group and VM queries.
      if (ArrayUtil.isNullOrEmpty(dvsProperties)) {
         throw new Exception(I18nUtil.text("dvs.error.notFound"));
      }
      Constraint pgConstraint = getPortgroupConstraint(dvsRef, resourcePoolKey);
      // get dvPortGroup keys data
      ResultSet dvpgResults = getPortgroupsData(pgConstraint);
      // Query errors are only logged; processing continues with whatever items the result set
      // holds, possibly none.
      if (dvpgResults.error != null) {
         _logger.error(dvpgResults.error);
      }
      // query virtual machine connected to specified resource pool and dvs.
      ResultSet vmResults = getVmData(pgConstraint);
      if (vmResults.error != null) {
         _logger.error(vmResults.error);
      }
      return processVmResControlData(dvsRef, dvsProperties, dvpgResults, vmResults);
   }

   /**
    * Builds the batch-edit ranges for the requested VM adapters. For example, with a maximum
    * active link speed of 10000, a VM traffic reservation of 2000 and a limit of 5000,
    * maxReservation is 2000 and maxLimit is 5000. With a limit of -1 (unset), maxLimit is 10000.
    * With no usable NICs, maxPnicLinkSpeed is 0, so maxReservation becomes 0 and maxLimit falls
    * back to 10000.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public VmResControlConfigInfoSpec getResourceControlVmConfig(ManagedObjectReference dvsRef,
         Object[] vmVnicInfoSpec) throws Exception {
      if (_dataService == null || dvsRef == null || ArrayUtil.isNullOrEmpty(vmVnicInfoSpec)) {
         _logger.error("Invalid argument specified.", MixedUtil.getInvalidEntityFault());
         return null;
      }
      Map<ManagedObjectReference, VmUpdateResControlInfo> vmMap = getVmUpdateInfoMap(vmVnicInfoSpec);
      Set<ManagedObjectReference> hostSet = new HashSet<ManagedObjectReference>();
      // The VM query must run before the statistics, because processing its results fills hostSet,
      // which then restricts the hosts counted.
      PropertyValue[] vmProperties = queryVmVnicBatchUpdateInfo(vmMap);
      processVmVnicBatchUpdateInfo(vmProperties, vmMap, hostSet);
      DvsResControlStatistics stats = getResControlStatistics(dvsRef, hostSet);
      // Pruning needs the switch uuid from the statistics, so it runs after them. A VM whose
      // adapters are all pruned still contributes its host to the statistics already computed.
      validateVmVnicBatchUpdateInfo(vmMap, stats.dvsUuid);
      VmResControlConfigInfoSpec configInfo = new VmResControlConfigInfoSpec();
      configInfo.highShareValue = DEFAULT_HIGH_SHARES;
      // The reservation ceiling is the smaller of the fastest link and the switch-wide VM traffic
      // reservation.
      configInfo.maxReservation = Math.min(stats.maxPnicLinkSpeed, stats.reservedVmTrafficBandwidth);
      configInfo.maxLimit = stats.maxPnicLinkSpeed;
      // A non-positive limit (-1 when unset) or one at or above link speed leaves the link speed
      // as the ceiling.
      if (stats.vmTrafficLimit > 0 && stats.vmTrafficLimit < stats.maxPnicLinkSpeed) {
         configInfo.maxLimit = stats.vmTrafficLimit;
      }
      if (configInfo.maxLimit == 0) {
         configInfo.maxLimit = DEFAULT_MAX_LIMIT_MBPS;
      }
      List<VmVnicSpec> vmVnicSpecList = new ArrayList<VmVnicSpec>();
      // HashMap iteration order is unspecified, so vmVnicSpec entries do not follow the order of
      // the input array.
      for (VmUpdateResControlInfo updateInfo : vmMap.values()) {
         vmVnicSpecList.add(updateInfo.toVmVnicSpec());
      }
      configInfo.vmVnicSpec = (vmVnicSpecList.toArray(new VmVnicSpec[vmVnicSpecList.size()]));
      return configInfo;
   }

   /**
    * Delegates entirely to the injected validator; this provider adds no checks of its own.
    */
   @type("VmwareDistributedVirtualSwitch")
   public ValidationCheckResult[] getResControlUpgradePrerequisites(ManagedObjectReference dvsRef)
         throws Exception {
      return _resControlUpgradePrerequisitesValidator.validatePrerequisites(dvsRef);
   }

   /**
    * Summarizes what an upgrade of network resource control would affect. It counts user-defined
    * pools and system pools that carry a CoS tag, then counts the port groups tied to user-defined
    * pools and the VMs on those port groups.
    */
   @type("VmwareDistributedVirtualSwitch")
   public DvsResControlUpgradeStatistics getResControlUpgradeStatistics(
         ManagedObjectReference dvsRef) throws Exception {

      DvsResControlUpgradeStatistics stats = new DvsResControlUpgradeStatistics();

      // gather statistics on NRPs
      NetworkResourcePool[] pools =
            (NetworkResourcePool[]) QueryUtil.getProperty(_dataService, dvsRef, "networkResourcePool");
      stats.userDefinedNrpCount = 0;
      stats.modifiedSystemNrpCount = 0;
      // A switch without a networkResourcePool value reports zero for all four counts.
      if (pools == null) {
         return stats;
      }
      for (NetworkResourcePool pool : pools) {
         // A pool that is not a system pool always counts as user-defined; a system pool counts
         // only when a CoS tag is specified on it.
         if (!DvsUtil.isSystemNetworkResourcePool(pool.key)) {
            stats.userDefinedNrpCount++;
         } else if (DvsUtil.isCosTagSpecified(pool)) {
            stats.modifiedSystemNrpCount++;
         }
      }

      // gather statistics on Port Groups and VMs
      stats.modifiedPortGroupCount = 0;
      stats.modifiedVmCount = 0;
      // With no user-defined pools, the port group query is skipped and both remaining counts stay
      // zero.
      if (stats.userDefinedNrpCount == 0) {
         return stats;
      }
      Constraint constraint = DvsUtil.createPortGroupsWithNrpConstraint(dvsRef);
      QuerySpec query = QueryUtil.buildQuerySpec(constraint, new String[] {PROP_DVPG_VM_COUNT});
      Map<Object, Map<String, Object>> rs =
            Util.resultSetToMap(QueryUtil.getData(_dataService, query));
      if (rs == null) {
         _logger.error("Could not retrieve data for port groups associated with user-defined NRPs.",
               MixedUtil.getInvalidEntityFault());
         return stats;
      }

      // Each map entry is one port group matched by the constraint, so the map size is the
      // modified port group count.
      stats.modifiedPortGroupCount = rs.size();
      for (Map<String, Object> resultItem : rs.values()) {
         // A port group whose VM count came back null adds nothing to modifiedVmCount.
         Integer vmCount = (Integer) resultItem.get(PROP_DVPG_VM_COUNT);
         if (vmCount != null) {
            stats.modifiedVmCount += vmCount.intValue();
         }
      }
      return stats;
   }

   /**
    * Populate DvsResControlStatistics object with Dvs statistics for switch specified by
    * {@code dvsRef} and all connected hosts for this switch(or specified with {@code hostRefFilter}
    * ).
    *
    * @param dvsRef {@link DistributedVirtualSwitch} that need to be counted.
    * @param hostRefFilter null - all hosts for switch specified. Or any hosts from set specified.
    *
    * @return {@link DvsResControlStatistics} for specified switch and hosts
    */
   private DvsResControlStatistics getResControlStatistics(ManagedObjectReference dvsRef,
         Set<ManagedObjectReference> hostRefFilter) throws Exception {
      if (_dataService == null || dvsRef == null) {
         _logger.error("Invalid argument specified.", MixedUtil.getInvalidEntityFault());
         return null;
      }
      PropertyValue[] dvsProperties =
            QueryUtil.getProperties(_dataService, dvsRef, new String[] {
                  PROP_DVS_UUID,
                  PROP_DVS_INFRASTRUCTURE_TRAFFIC, PROP_DVS_TOTAL_NETWORK_RESOURCE_POOL_RESERVATION,
                  PROP_DVS_PNIC_CAPACITY_RATIO,
                  PROP_DVS_VIRTUAL_MACHINE_VNIC_RESERVATION});
      // The switch uuid is required for the later host-side matching, so a switch that returns no
      // properties raises an exception instead of producing partial statistics.
      if (ArrayUtil.isNullOrEmpty(dvsProperties)) {
         throw new Exception(I18nUtil.text("dvs.error.notFound"));
      }

      boolean hasDataServiceHostFilter =
            hostRefFilter != null && hostRefFilter.size() > 0 && hostRefFilter.size() <= MAX_NUMBER_DATA_SERVICE_CONSTRAINTS;
      QuerySpec hostSpec = hasDataServiceHostFilter ? getDvsHostsQuerySpec(dvsRef, hostRefFilter)
            : getDvsHostsQuerySpec(dvsRef, null);

      ResultSet hostResults = QueryUtil.getData(_dataService, hostSpec);
      if (hostResults.error != null) {
         _logger.error(hostResults.error);
      }
      return processResControlStatisticsData(dvsRef, hostRefFilter, dvsProperties, hostResults);
   }

   /**
    * Create host query spec for DVS and host filter.
    *
    * @param dvsRef {@link DistributedVirtualSwitch} that need to be checked.
    * @param hostRefFilter IMPORTANT: should be null when filtering by this parameter was not
    *        required due to constraint number limit.
    */
   private QuerySpec getDvsHostsQuerySpec(ManagedObjectReference dvsRef,
         Set<ManagedObjectReference> hostRefFilter) {
      Constraint dvsHostConstraint =
            QueryUtil.createConstraintForRelationship(dvsRef, RELATION_HOST, HostSystem.class.getSimpleName());
      Constraint hostConnectionPropConstraint =
            QueryUtil.createPropertyConstraint(HostSystem.class.getSimpleName(), PROP_HOST_CONNECTION_STATE,
                  Comparator.EQUALS, HostSystem.ConnectionState.connected.name());
      Constraint hostPowerStatePropConstraint =
            QueryUtil.createPropertyConstraint(HostSystem.class.getSimpleName(), PROP_HOST_POWER_STATE,
                  Comparator.EQUALS, HostSystem.PowerState.poweredOn.name());
      List<Constraint> hostConstraintList = new ArrayList<Constraint>();
      if (hostRefFilter != null && hostRefFilter.size() > 0) {
         for (ManagedObjectReference hostRef : hostRefFilter) {
            hostConstraintList.add(QueryUtil.createObjectIdentityConstraint(hostRef));
         }
      }
      Constraint hostFilterConstraint =
            QueryUtil.combineIntoSingleConstraint(
                  hostConstraintList.toArray(new Constraint[hostConstraintList.size()]), Conjoiner.OR);
      Constraint[] hostConstraints =
            hostFilterConstraint == null ? new Constraint[] {
                  dvsHostConstraint, hostConnectionPropConstraint, hostPowerStatePropConstraint}
                  : new Constraint[] {
                        dvsHostConstraint, hostConnectionPropConstraint, hostPowerStatePropConstraint,
                        hostFilterConstraint};
      Constraint hostConstraint =
            QueryUtil.combineIntoSingleConstraint(hostConstraints, Conjoiner.AND);
      // Only the physical NIC list and the proxy switches are fetched, which is all
      // processHostProperties reads.
      QuerySpec hostSpec =
            QueryUtil.buildQuerySpec(hostConstraint,
                  new String[] {PROP_HOST_PNIC, PROP_HOST_PROXYSWITCH});
      return hostSpec;
   }

   /**
    * Creates mapping between vm ref and vm update res control info, where vm ref is key. Also
    * collects deviceKeys.
    *
    * @param vmVnicInfoSpec list of {@link VmVnicInfoSpec} objects that will be used to create map
    *        between vm ref and its representation as {@link VmUpdateResControlInfo}.
    */
   private Map<ManagedObjectReference, VmUpdateResControlInfo> getVmUpdateInfoMap(Object[] vmVnicInfoSpec) {
      Map<ManagedObjectReference, VmUpdateResControlInfo> vmMap =
            new HashMap<ManagedObjectReference, VmUpdateResControlInfo>();
      for (Object vmObj : vmVnicInfoSpec) {
         if (vmObj instanceof VmVnicInfoSpec) {
            VmVnicInfoSpec vmInfo = (VmVnicInfoSpec) vmObj;
            VmUpdateResControlInfo updateInfo = vmMap.get(vmInfo.vmRef);
            if (updateInfo == null) {
               updateInfo = new VmUpdateResControlInfo(vmInfo.vmRef);
               vmMap.put(vmInfo.vmRef, updateInfo);
            }
            if (vmInfo.deviceKey != null) {
               for (int deviceKey : vmInfo.deviceKey) {
                  updateInfo.deviceKeys.add(deviceKey);
               }
            }
         }
      }
      return vmMap;
   }

   /**
    * Queries virtual machines for the host, change version, connection state and distributed
    * virtual ethernet cards.
    *
    * @param vmMap mapping map between vm ref and vm update res control info {@link VmUpdateResControlInfo}.
    */
   private PropertyValue[] queryVmVnicBatchUpdateInfo(Map<ManagedObjectReference, VmUpdateResControlInfo> vmMap)
         throws Exception {
      ManagedObjectReference[] vmRefs = vmMap.keySet().toArray(new ManagedObjectReference[vmMap.size()]);
      PropertyValue[] vmProperties = QueryUtil.getProperties(_dataService, vmRefs,
            new String[] {PROP_VM_HOST, PROP_VM_CHANGE_VERSION, PROP_VM_CONNECTION_STATE, PROP_VM_DVS_NIC});
      return vmProperties;
   }

   /**
    * Removes virtual ethernet cards whose distributed port backing does not belong to the
    * switch with the specified uuid.
    *
    * @param vmMap mapping map between vm ref and vm update res control info {@link VmUpdateResControlInfo}.
    * @param dvsUuid {@link DistributedVirtualSwitch} uuid, that will be used to verify network constraints.
    */
   private void validateVmVnicBatchUpdateInfo(Map<ManagedObjectReference, VmUpdateResControlInfo> vmMap, String dvsUuid) {
      for (VmUpdateResControlInfo updateInfo : vmMap.values()) {
         for (Iterator<VirtualEthernetCard> iterator = updateInfo.virtualEthernetCards.iterator(); iterator
               .hasNext();) {
            VirtualEthernetCard nic = iterator.next();
            // validate 'backing' targets list 'dvsUuid'
            if (!(nic.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo)) {
               continue;
            }
            VirtualEthernetCard.DistributedVirtualPortBackingInfo backing = (VirtualEthernetCard.DistributedVirtualPortBackingInfo) nic.backing;
            if (backing.port == null || !dvsUuid.equals(backing.port.switchUuid)) {
               iterator.remove();
               continue;
            }
         }
      }

   }
   /**
    * Process property values returned for virtual machines.
    *
    * @param vmProperties -
    *           list of property values returned by QueryUtil.getProperties(_dataService, vmRefs, vmPropList) call.
    *           Each property value is assigned to one vm reference please see
    *           {@link QueryUtil#getProperties(DataService, Object[], String[])} for details.
    *
    * @param vmMap
    *           - mapping between vm ref and vm update res control info {@link VmUpdateResControlInfo}.
    * @param hostSet
    *           - collects the hosts of the virtual machines.
    */
   private void processVmVnicBatchUpdateInfo(PropertyValue[] vmProperties,
         Map<ManagedObjectReference, VmUpdateResControlInfo> vmMap, Set<ManagedObjectReference> hostSet)
         throws Exception {
      // No returned properties means none of the requested VMs could be read, which is treated as
      // a failure rather than an empty result.
      if (ArrayUtil.isNullOrEmpty(vmProperties)) {
         throw new Exception(I18nUtil.text("vm.batchUpdateResControl.error.notFound"));
      }
      for (PropertyValue prop : vmProperties) {
         if (prop.value == null || !(prop.resourceObject instanceof ManagedObjectReference)) {
            continue;
         }
         ManagedObjectReference vmRef = (ManagedObjectReference)prop.resourceObject;
         VmUpdateResControlInfo updateInfo = vmMap.get(vmRef);
         // The assert runs only when assertions are enabled; otherwise a property for a VM outside
         // the map would fail with a NullPointerException on the next line.
         assert(updateInfo != null);
         // mark that we receive property values for specified vm.
         updateInfo.isVmAvailable = true;
         if (PROP_VM_CONNECTION_STATE.equals(prop.propertyName)) {
            VirtualMachine.ConnectionState connectionState = (VirtualMachine.ConnectionState) prop.value;
            if (connectionState == VirtualMachine.ConnectionState.connected) {
               updateInfo.isVmConnected = true;
            }
         } else if (PROP_VM_DVS_NIC.equals(prop.propertyName)) {
            VirtualDevice[] ethernetCards = (VirtualDevice[]) prop.value;
            if (!ArrayUtil.isNullOrEmpty(ethernetCards)) {
               for (VirtualDevice dev : ethernetCards) {
                  if (dev instanceof VirtualEthernetCard
                        && ((VirtualEthernetCard) dev).backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
                     VirtualEthernetCard nic = (VirtualEthernetCard) dev;
                     if (updateInfo.deviceKeys.contains(nic.key)) {
                        updateInfo.virtualEthernetCards.add(nic);
                     }
                  }
               }
            }
         }  else if (PROP_VM_HOST.equals(prop.propertyName)) {
            if (prop.value instanceof ManagedObjectReference) {
               hostSet.add((ManagedObjectReference)prop.value);
            }
         } else if (PROP_VM_CHANGE_VERSION.equals(prop.propertyName)) {
            updateInfo.changeVersion = (String) prop.value;
         }
      }
   }

   /**
    * Query vm objects for Resource control properties of specified vm. Filter values by dvport
    * groups specified by {@code pgConstraint}.
    *
    * @param pgConstraint {@link Constraint} dvport group keys constraint.
    */
   private ResultSet getVmData(Constraint pgConstraint) throws Exception {
      Constraint dvpgVmConstraint =
            QueryUtil.createRelationalConstraint(RELATION_VM, pgConstraint, true, VirtualMachine.class
                  .getSimpleName());
      QuerySpec query =
            QueryUtil.buildQuerySpec(
                  dvpgVmConstraint,
                  new String[] {
                        PROP_NAME, PROP_ICON_ID, PROP_LABELIDS,
                        PROP_VM_DVS_NIC});
      ResultSet vmResults = QueryUtil.getData(_dataService, query);
      return vmResults;
   }

   /**
    * Fetches only the port group keys; processVmResControlData uses them to accept adapters whose
    * port sits on one of these port groups.
    */
   private ResultSet getPortgroupsData(Constraint pgConstraint) throws Exception {
      QuerySpec pgSpec = QueryUtil.buildQuerySpec(pgConstraint, new String[] {PROP_KEY});
      ResultSet dvpgResults = QueryUtil.getData(_dataService, pgSpec);
      return dvpgResults;
   }

   /**
    * Get Constraint object for query, that will search object using Dvs and Resource pool key.
    */
   private Constraint getPortgroupConstraint(ManagedObjectReference dvsRef, String resourcePoolKey) {
      Constraint dvsDvpgConstraint =
            QueryUtil.createConstraintForRelationship(dvsRef, RELATION_PORTGROUP,
                  DistributedVirtualPortgroup.class.getSimpleName());
      Constraint dvpgPropConstraint =
            QueryUtil
                  .createPropertyConstraint(
                        DistributedVirtualPortgroup.class.getSimpleName(),
                        PROP_DVPG_RES_POOL_KEY,
                        Comparator.EQUALS,
                        resourcePoolKey);
      Constraint pgConstraint =
            QueryUtil.combineIntoSingleConstraint(new Constraint[] {dvsDvpgConstraint, dvpgPropConstraint},
                  Conjoiner.AND);
      return pgConstraint;
   }

   /**
    * Extracts the switch uuid and high-share value, gathers non-empty port group keys, and hands
    * both to processVmProperties. A missing uuid raises an exception because every adapter match
    * depends on it.
    */
   private DvsVmResControlSpec processVmResControlData(ManagedObjectReference dvsRef,
         PropertyValue[] dvsProperties, ResultSet dvpgResults, ResultSet vmResults) throws Exception {

      DvsVmResControlSpec dvsSpec = new DvsVmResControlSpec();
      dvsSpec.dvsRef = dvsRef;
      String dvsUuid = null;

      for (PropertyValue prop : dvsProperties) {
         if (prop.value == null) {
            continue;
         }
         if (PROP_DVS_UUID.equals(prop.propertyName)) {
            dvsUuid = (String) prop.value;
         } else if (PROP_DVS_CAP_HIGH_SHARES.equals(prop.propertyName)) {
            dvsSpec.highShareValue = ((Integer) prop.value).intValue();
         }
      }

      if (StringUtil.isNullOrEmpty(dvsUuid)) {
         throw new Exception(I18nUtil.text("dvs.error.notFound"));
      }

      // get Distributed virtual port group keys using given Distributed virtual switch and resource
      // pool.
      Set<String> dvpgKeySet = new HashSet<String>();
      // With no port group items, the key set stays empty, so no adapter can match and the VM list
      // comes back empty.
      if (dvpgResults.items != null) {
         for (ResultItem pgItem : dvpgResults.items) {
            String pgKey = (String) Util.getPropertyValue(pgItem, PROP_KEY);
            if (!StringUtil.isNullOrEmpty(pgKey)) {
               dvpgKeySet.add(pgKey);
            }
         }
      }

      List<VmResControlSpec> vmResourceList = processVmProperties(vmResults, dvsUuid, dvpgKeySet);
      dvsSpec.vmResControlSpec =
            (vmResourceList.toArray(new VmResControlSpec[vmResourceList.size()]));
      return dvsSpec;
   }

   /**
    * Iterate trough virtual machines and filter them by port groups specified in dvpgKeySet and by devices attached
    * to {@link DistributedVirtualSwitch} with specified dvsUuid uuid.
    *
    * @param vmResults
    *           - virtual machine query results
    * @param dvsUuid
    *           - virtual machines dvs uuid
    * @param dvpgKeySet
    *           - dvportgroup keys set. Devices that do not belong to one of these port groups will be ignored.
    * @return list of virtual machines that satisfy filter criteria.
    */
   private List<VmResControlSpec> processVmProperties(ResultSet vmResults, String dvsUuid, Set<String> dvpgKeySet) {
      List<VmResControlSpec> vmResourceList = new ArrayList<VmResControlSpec>();
      if (vmResults.items != null) {
         for (ResultItem vmItem : vmResults.items) {
            VirtualDevice[] device = (VirtualDevice[]) Util.getPropertyValue(vmItem, PROP_VM_DVS_NIC);
            if (ArrayUtil.isNullOrEmpty(device)) {
               continue;
            }
            for (VirtualDevice dev : device) {
               if (!(dev instanceof VirtualEthernetCard)) {
                  continue;
               }
               VirtualEthernetCard vnic = (VirtualEthernetCard) dev;
               if (!(vnic.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo)) {
                  continue;
               }

               VirtualEthernetCard.DistributedVirtualPortBackingInfo backing = (VirtualEthernetCard.DistributedVirtualPortBackingInfo) vnic.backing;
               PortConnection portData = backing.port;
               // portData is checked first so a null port is skipped; dvsUuid is non-empty here
               // because the caller throws otherwise.
               if (portData != null && dvsUuid.equals(portData.switchUuid)
                     && dvpgKeySet.contains(portData.portgroupKey)) {
                  VmResControlSpec vmSpec = new VmResControlSpec();
                  vmSpec.vmRef = (ManagedObjectReference) vmItem.resourceObject;
                  vmSpec.name = (String) Util.getPropertyValue(vmItem, PROP_NAME);
                  vmSpec.primaryIconId =
                        (String) Util.getPropertyValue(vmItem, PROP_ICON_ID);
                  vmSpec.labelIds = (String) Util.getPropertyValue(vmItem, PROP_LABELIDS);

                  vmSpec.networkAdapterName = vnic.deviceInfo == null ? null : vnic.deviceInfo.label;
                  vmSpec.deviceKey = vnic.key;
                  vmSpec.resourceAllocation = vnic.resourceAllocation;
                  if (vmSpec.vmRef != null
                        && !StringUtil.isNullOrEmpty(vmSpec.name)
                        && !StringUtil.isNullOrEmpty(vmSpec.primaryIconId)
                        && !StringUtil.isNullOrEmpty(vmSpec.networkAdapterName)
                        && vmSpec.deviceKey > 0) {
                     vmResourceList.add(vmSpec);
                  } else {
                     _logger.error(
                           "Invalid virtual machine NIC properties.", MixedUtil.getInvalidEntityFault());
                  }
               }
            }
         }
      }
      return vmResourceList;
   }

   /**
    * Folds the switch properties into totals, then adds the host-side NIC figures. All
    * infrastructure reservations, including the VM class, are summed; for example, 100, 200 and
    * 500 (VM) give 800 in total, with 500 as the VM reservation. A class without allocation info
    * counts as reservation 0 and limit -1.
    */
   private DvsResControlStatistics processResControlStatisticsData(ManagedObjectReference dvsRef,
         Set<ManagedObjectReference> hostRefFilter, PropertyValue[] dvsProperties, ResultSet hostResults) throws Exception {
      String dvsUuid = null;
      int reservedVmTrafficBandwidthMbps = 0;
      // -1 marks an unset VM traffic limit; getResourceControlVmConfig ignores non-positive
      // limits.
      int vmTrafficLimitMbps = -1;
      int reservedInfrastructureTrafficBandwidthMbps = 0;
      int pnicCapacityRatio = 0;
      long reservedVmVnicPoolBandwidthMbps = 0;
      long aggregatedVmBandwidthReservation = 0;

      for (PropertyValue prop : dvsProperties) {
         if (prop.value == null) {
            continue;
         }
         if (PROP_DVS_UUID.equals(prop.propertyName)) {
            dvsUuid = (String)prop.value;
         } else if (PROP_DVS_INFRASTRUCTURE_TRAFFIC.equals(prop.propertyName)) {
            DistributedVirtualSwitch.HostInfrastructureTrafficResource[] infrastructureTraffic = (DistributedVirtualSwitch.HostInfrastructureTrafficResource[])prop.value;
            if (!ArrayUtil.isNullOrEmpty(infrastructureTraffic)) {
               for (DistributedVirtualSwitch.HostInfrastructureTrafficResource trafficConfig : infrastructureTraffic) {
                  int reservation =
                        trafficConfig.allocationInfo != null && trafficConfig.allocationInfo.reservation != null ? trafficConfig.allocationInfo.reservation
                              .intValue() : 0;
                  int limit =
                        trafficConfig.allocationInfo != null && trafficConfig.allocationInfo.limit != null ? trafficConfig.allocationInfo.limit
                              .intValue() : -1;
                  reservedInfrastructureTrafficBandwidthMbps += reservation;
                  if (DistributedVirtualSwitch.HostInfrastructureTrafficClass.virtualMachine.toString().equals(
                        trafficConfig.key)) {
                     // When several entries share the virtualMachine key, the last one processed
                     // wins.
                     reservedVmTrafficBandwidthMbps = reservation;
                     vmTrafficLimitMbps = limit;
                  }
               }
            }
         } else if (PROP_DVS_TOTAL_NETWORK_RESOURCE_POOL_RESERVATION.equals(prop.propertyName)) {
            if (prop.value instanceof Long) {
               reservedVmVnicPoolBandwidthMbps = prop.value != null ? (Long) prop.value : 0L;
            }
         } else if (PROP_DVS_PNIC_CAPACITY_RATIO.equals(prop.propertyName)) {
            if (prop.value instanceof Integer) {
               pnicCapacityRatio = (Integer) prop.value;
            }
         } else if (PROP_DVS_VIRTUAL_MACHINE_VNIC_RESERVATION.equals(prop.propertyName)) {
            if (prop.value instanceof VmVnicNetworkResourcePool.VnicAllocatedResource[]) {
               for (VmVnicNetworkResourcePool.VnicAllocatedResource vnicReservation : (VmVnicNetworkResourcePool.VnicAllocatedResource[]) prop.value) {
                  // Accumulates in a long, so the sum of per-adapter reservations is not bounded
                  // by int.
                  aggregatedVmBandwidthReservation = aggregatedVmBandwidthReservation + vnicReservation.reservation;
               }
            }
         }
      }

      // The uuid check comes after the loop because the property order in the array is not fixed.
      if (StringUtil.isNullOrEmpty(dvsUuid)) {
         throw new Exception(I18nUtil.text("dvs.error.notFound"));
      }
      DvsResControlStatistics stats = new DvsResControlStatistics();
      stats.dvsUuid = dvsUuid;
      stats.reservedVmTrafficBandwidth = reservedVmTrafficBandwidthMbps;
      stats.vmTrafficLimit = vmTrafficLimitMbps;
      stats.reservedInfrastructureTrafficBandwidth = reservedInfrastructureTrafficBandwidthMbps;
      stats.reservedVmVnicPoolBandwidth = reservedVmVnicPoolBandwidthMbps;
      stats.pnicCapacityRatio = pnicCapacityRatio;
      stats.aggregatedVmBandwidthReservation = aggregatedVmBandwidthReservation;

      processHostProperties(hostRefFilter, hostResults, dvsUuid, stats);
      return stats;
   }

   /**
    * Counts every physical NIC that the host's proxy switch for this switch uses. A NIC that
    * disallows the resource pool scheduler is counted as excluded but still adds to total
    * bandwidth; NICs with a missing or non-positive speed add to the counts only. For example,
    * enabled NICs of 10000 and 1000 plus a disabled one of 10000, with a VM reservation of 2000,
    * give total 3, excluded 1, max 10000, min 1000, bandwidth 21000 and 1 reserving NIC.
    */
   private void processHostProperties(Set<ManagedObjectReference> hostRefFilter,
         ResultSet hostResults, String dvsUuid, DvsResControlStatistics stats) {
      // calculate total bandwidth
      int totalPnicCount = 0;
      int excludedPnicCount = 0;
      int minPnicLinkSpeedMbps = Integer.MAX_VALUE;
      int maxPnicLinkSpeedMbps = 0;
      int totalPnicBandwidthMbps = 0;
      int reservedPnicCount = 0;
      if (hostResults.items != null) {
         for (ResultItem hostItem : hostResults.items) {
            // When a host filter is set, only hosts in the filter are used; the query itself
            // skips this filter when it exceeds the data service constraint limit.
            if (hostRefFilter != null && hostRefFilter.size() > 0) {
               ManagedObjectReference hostRef = (ManagedObjectReference)hostItem.resourceObject;
               if (!hostRefFilter.contains(hostRef)) {
                  continue;
               }
            }
            PhysicalNic[] pnics = (PhysicalNic[])Util.getPropertyValue(hostItem, PROP_HOST_PNIC);
            HostProxySwitch[] proxySwitches =
                  (HostProxySwitch[])Util.getPropertyValue(hostItem,
                        PROP_HOST_PROXYSWITCH);
            HostProxySwitch proxySwitch = getProxySwitch(proxySwitches, dvsUuid);
            List<PhysicalNic> proxySwitchPnics = getProxySwitchPhysicalNics(proxySwitch, pnics);

            for (PhysicalNic pnic : proxySwitchPnics) {
               totalPnicCount++;
               boolean isNiocEnabledPnic = true;
               if (pnic.resourcePoolSchedulerAllowed != null && !pnic.resourcePoolSchedulerAllowed) {
                  excludedPnicCount++;
                  isNiocEnabledPnic = false;
               }
               if (pnic.linkSpeed == null || pnic.linkSpeed.speedMb <= 0) {
                  continue;
               }
               if (isNiocEnabledPnic) {
                  maxPnicLinkSpeedMbps = Math.max(pnic.linkSpeed.speedMb, maxPnicLinkSpeedMbps);
                  minPnicLinkSpeedMbps = Math.min(pnic.linkSpeed.speedMb, minPnicLinkSpeedMbps);
                  if (pnic.linkSpeed.speedMb >= stats.reservedVmTrafficBandwidth) {
                     reservedPnicCount++;
                  }
               }
               totalPnicBandwidthMbps += pnic.linkSpeed.speedMb;
            }
         }
      }
      // if there no links or link speed undefined the minimum equals maximum.
      minPnicLinkSpeedMbps = Math.min(minPnicLinkSpeedMbps, maxPnicLinkSpeedMbps);

      stats.totalPnicCount = totalPnicCount;
      stats.excludedPnicCount = excludedPnicCount;
      stats.maxPnicLinkSpeed = maxPnicLinkSpeedMbps;
      stats.minPnicLinkSpeed = minPnicLinkSpeedMbps;
      stats.totalPnicBandwidth = totalPnicBandwidthMbps;
      // Assumes each NIC at least as fast as the VM reservation can hold that reservation; in the
      // example above, 1 × 2000 gives 2000.
      stats.totalVmVnicPoolBandwidth = reservedPnicCount * stats.reservedVmTrafficBandwidth;
   }

   /**
    * Picks the first proxy switch whose dvsUuid matches. When none matches, the host contributes
    * no NICs, because getProxySwitchPhysicalNics returns an empty list for a null switch.
    */
   private HostProxySwitch getProxySwitch(HostProxySwitch[] proxySwitches, String dvsUuid) {
      if (ArrayUtil.isNullOrEmpty(proxySwitches) || StringUtil.isNullOrEmpty(dvsUuid)) {
         return null;
      }
      for (HostProxySwitch proxySwitch : proxySwitches) {
         if (dvsUuid.equals(proxySwitch.dvsUuid)) {
            return proxySwitch;
         }
      }
      return null;
   }

   /**
    * Resolves the proxy switch's NIC keys to PhysicalNic objects in the order of the proxy switch
    * key list. A repeated key, or several NICs sharing a key, adds each match, so it is counted
    * more than once in the totals.
    */
   private List<PhysicalNic> getProxySwitchPhysicalNics(HostProxySwitch proxySwitch,
         PhysicalNic[] physicalNics) {
      ArrayList<PhysicalNic> switchPnics = new ArrayList<PhysicalNic>();
      if (ArrayUtil.isNullOrEmpty(physicalNics) || proxySwitch == null
            || ArrayUtil.isNullOrEmpty(proxySwitch.pnic)) {
         return switchPnics;
      }
      for (String pnicKey : proxySwitch.pnic) {
         if (StringUtil.isNullOrEmpty(pnicKey)) {
            continue;
         }
         for (PhysicalNic pnic : physicalNics) {
            if (pnic != null && pnicKey.equals(pnic.key)) {
               switchPnics.add(pnic);
            }
         }
      }
      return switchPnics;
   }
}
