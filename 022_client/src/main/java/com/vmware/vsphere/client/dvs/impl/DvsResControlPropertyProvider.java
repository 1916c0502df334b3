/*
 * Answers data-service property requests about network I/O control on a distributed switch: single
 * infrastructure traffic or VM vNIC pool settings, pool names, bandwidth statistics, the VMs whose
 * adapters use a given pool, per-VM edit limits and upgrade counts. Public methods are annotated
 * with the switch types they serve, and they read switch, port group, host and VM properties
 * through QueryUtil with the injected DataService. The statistics path combines switch-level
 * reservations with the physical NICs of connected, powered-on member hosts, matched to each
 * host's proxy switch by switch uuid. The per-VM configuration path groups the requested VMs and
 * device keys, reads VM properties to learn hosts and adapters, computes statistics for those
 * hosts only, then drops adapters on other switches.
 */
package com.vmware.vsphere.client.dvs.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch.HostInfrastructureTrafficClass;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch.HostInfrastructureTrafficResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool.VnicAllocatedResource;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dvs.api.featureupgrade.ValidationCheckResult;
import com.vmware.vsphere.client.dvs.api.info.DvsResControlStatistics;
import com.vmware.vsphere.client.dvs.api.spec.DvsResControlUpgradeStatistics;
import com.vmware.vsphere.client.dvs.api.spec.DvsVmResControlSpec;
import com.vmware.vsphere.client.dvs.api.spec.VmResControlConfigInfoSpec;
import com.vmware.vsphere.client.dvs.api.spec.VmResControlSpec;
import com.vmware.vsphere.client.dvs.api.spec.VmVnicInfoSpec;
import com.vmware.vsphere.client.dvs.api.spec.VmVnicSpec;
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Property Provider that implements logic for NIOC related information
 */
public class DvsResControlPropertyProvider implements PropertyProviderBean {

   /**
    * Property paths sent to the data service; result items are later read back by these same
    * strings, so a changed constant must still match the property name the service returns.
    */
   private static final String PROP_NAME = "name";
   private static final String PROP_KEY = "key";
   private static final String PROP_ICON_ID = "primaryIconId";
   private static final String PROP_LABELIDS = "labelIds";
   private static final String PROP_DVS_UUID = "uuid";
   private static final String PROP_DVS_CAP_HIGH_SHARES =
           "capability.featuresSupported.networkResourceManagementCapability.networkResourcePoolHighShareValue";
   private static final String PROP_DVS_INFRASTRUCTURE_TRAFFIC =
           "config.infrastructureTrafficResourceConfig";
   private static final String PROP_DVS_NETWORK_RESOURCE_POOL =
           "config.vmVnicNetworkResourcePool";
   private static final String PROP_DVS_PNIC_CAPACITY_RATIO =
           "config.pnicCapacityRatioForReservation";
   private static final String PROP_DVS_NETWORK_RESOURCE_POOL_NAMES =
           "networkResourcePoolNames";
   private static final String PROP_DVS_TOTAL_NETWORK_RESOURCE_POOL_RESERVATION =
           "totalNetworkResourcePoolReservation";
   private static final String PROP_DVS_VIRTUAL_MACHINE_VNIC_RESERVATION =
           "runtime.resourceRuntimeInfo.allocatedResource";
   private static final String PROP_DVPG_RES_POOL_KEY = "config.vmVnicNetworkResourcePoolKey";
   private static final String PROP_HOST_CONNECTION_STATE = "connectionState";
   private static final String PROP_HOST_POWER_STATE = "powerState";
   private static final String PROP_HOST_PNIC = "config.network.pnic";
   private static final String PROP_HOST_PROXYSWITCH = "config.network.proxySwitch";
   private static final String PROP_VM_DVS_NIC = "virtualEthernetDistributedBacking";
   private static final String PROP_VM_CONNECTION_STATE = "runtime.connectionState";
   private static final String PROP_VM_CHANGE_VERSION = "config.changeVersion";
   private static final String PROP_VM_HOST = "host";
   private static final String PROP_DVPG_VM_COUNT = "vm._length";

   /**
    * Relationship names used in constraints: the port groups of a switch, the member hosts of a
    * switch, and the VMs of port groups.
    */
   private static final String RELATION_PORTGROUP = "portgroup";
   private static final String RELATION_HOST = "summary.hostMember";
   private static final String RELATION_VM = "vm";

   /**
    * DEFAULT_HIGH_SHARES is the share value put into every per-VM config returned,
    * DEFAULT_MAX_LIMIT_MBPS replaces a computed limit of zero, and
    * MAX_NUMBER_DATA_SERVICE_CONSTRAINTS caps how many host identity constraints are sent in one
    * query.
    */
   private static final int DEFAULT_HIGH_SHARES = 100;
   private static final int DEFAULT_MAX_LIMIT_MBPS = 10000; // 10Gbps
   private static final int MAX_NUMBER_DATA_SERVICE_CONSTRAINTS = 50;
   private static Log _logger = LogFactory
           .getLog(DvsResControlPropertyProvider.class);

   /**
    * Both collaborators are set once by the constructor; most query methods check _dataService for
    * null and log instead of throwing, while the upgrade methods use the collaborators without a
    * check.
    */
   private final DataService      _dataService;
   private final DvsResControlUpgradePrerequisitesValidator _resControlUpgradePrerequisitesValidator;

   public DvsResControlPropertyProvider(final DataService dataService,
                                        final DvsResControlUpgradePrerequisitesValidator
                                           resControlPrerequisiteValidator) {
      _dataService = dataService;
      _resControlUpgradePrerequisitesValidator = resControlPrerequisiteValidator;
   }

   /**
    * Returns the first infrastructure traffic resource whose key equals trafficKey, or null when
    * none matches or the switch has no such config. Bad arguments are logged and give null, while
    * a switch that yields no properties at all raises a localized not-found exception.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public HostInfrastructureTrafficResource getInfrastructureTrafficConfig(
                                               final ManagedObjectReference dvsRef,
                                               final String trafficKey)
                                                  throws Exception {
      // Each invalid-argument case logs a fault object as the cause and returns null; nothing is
      // thrown for it.
      if (_dataService == null || dvsRef == null || StringUtils.isEmpty(trafficKey)) {
         _logger.error("Invalid argument specified.", MixedUtil.getInvalidEntityFault());
         return null;
      }

      PropertyValue[] dvsProperties = QueryUtil.getProperties(
            _dataService,
            dvsRef,
            new String[] { PROP_DVS_INFRASTRUCTURE_TRAFFIC });

      if (ArrayUtils.isEmpty(dvsProperties)) {
         throw new Exception(I18nUtil.text("dvs.error.notFound"));
      }

      HostInfrastructureTrafficResource infrastructureTraffic = null;
      for (PropertyValue prop : dvsProperties) {
         if (prop.value != null) {
            if (PROP_DVS_INFRASTRUCTURE_TRAFFIC.equals(prop.propertyName)) {
               HostInfrastructureTrafficResource[] infrastructureTrafficConfigs
                  = (HostInfrastructureTrafficResource[]) prop.value;

               if (!ArrayUtils.isEmpty(infrastructureTrafficConfigs)) {
                  for (HostInfrastructureTrafficResource trafficConfig : infrastructureTrafficConfigs) {
                     if (trafficKey.equals(trafficConfig.key)) {
                        infrastructureTraffic = trafficConfig;
                        break;
                     }
                  }
               }
            }
         }
      }

      return infrastructureTraffic;
   }

   /**
    * Looks up a VM vNIC network resource pool by key in the switch config, returning the first
    * match or null. An empty resourcePoolKey is read as no pool and returns null without logging,
    * unlike a null switch reference.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public VmVnicNetworkResourcePool getVmVnicResourcePoolConfig(
                                       final ManagedObjectReference dvsRef,
                                       final String resourcePoolKey)
                                          throws Exception {
      if (_dataService == null || dvsRef == null) {
         _logger.error("Invalid argument specified.", MixedUtil.getInvalidEntityFault());
         return null;
      }
      if (StringUtils.isEmpty(resourcePoolKey)) {
         return null;
      }

      PropertyValue[] dvsProperties = QueryUtil.getProperties(
            _dataService,
            dvsRef,
            new String[] { PROP_DVS_NETWORK_RESOURCE_POOL });

      if (ArrayUtils.isEmpty(dvsProperties)) {
         throw new Exception(I18nUtil.text("dvs.error.notFound"));
      }

      VmVnicNetworkResourcePool resourcePool = null;
      for (PropertyValue prop : dvsProperties) {
         if (prop.value != null) {
            if (PROP_DVS_NETWORK_RESOURCE_POOL.equals(prop.propertyName)) {
               VmVnicNetworkResourcePool[] resourcePoolConfigs
                  = (VmVnicNetworkResourcePool[]) prop.value;

               if (!ArrayUtils.isEmpty(resourcePoolConfigs)) {
                  for (VmVnicNetworkResourcePool config : resourcePoolConfigs) {
                     if (resourcePoolKey.equals(config.key)) {
                        resourcePool = config;
                        break;
                     }
                  }
               }
            }
         }
      }

      return resourcePool;
   }

   /**
    * Reads the networkResourcePoolNames property; unlike the other lookups, a switch that returns
    * no properties gives null rather than an exception.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public String[] getVmVnicResourcePoolNames(final ManagedObjectReference dvsRef)
      throws Exception {
      if (_dataService == null || dvsRef == null) {
         _logger.error("Invalid argument specified.", MixedUtil.getInvalidEntityFault());
         return null;
      }

      PropertyValue[] dvsProperties = QueryUtil.getProperties(
            _dataService,
            dvsRef,
            new String[] { PROP_DVS_NETWORK_RESOURCE_POOL_NAMES });

      if (ArrayUtils.isEmpty(dvsProperties)) {
         return null;
      }

      String[] names = null;
      for (PropertyValue prop : dvsProperties) {
         if (prop.value != null) {
            if (PROP_DVS_NETWORK_RESOURCE_POOL_NAMES.equals(prop.propertyName)) {
               // Only an Object[] value is converted; Arrays.copyOf with String[].class builds a
               // String array of the same length and throws ArrayStoreException if any element is
               // not a String. Any other value type leaves names null.
               if (prop.value instanceof Object[]) {
                  Object[] nameObjectArray = (Object[]) prop.value;
                  names = Arrays.copyOf(nameObjectArray, nameObjectArray.length, String[].class);
               }
            }
         }
      }
      return names;
   }

   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsResControlStatistics getResControlStatistics(final ManagedObjectReference dvsRef)
      throws Exception {
      // A null filter adds no host identity constraint, so statistics cover all connected,
      // powered-on member hosts.
      return getResControlStatistics(dvsRef, null /* hostRefFilter */);
   }

   /**
    * Lists one entry per VM adapter attached to this switch through a port group that uses the
    * given vNIC resource pool. Port group and VM query errors are only logged, so processing
    * continues with whatever items came back.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsVmResControlSpec getResourceControlVms(final ManagedObjectReference dvsRef,
                                                     final String resourcePoolKey)
                                                        throws Exception {
      if (_dataService == null || dvsRef == null || StringUtils.isEmpty(resourcePoolKey)) {
         _logger.error("Invalid argument specified.", MixedUtil.getInvalidEntityFault());
         return null;
      }

      PropertyValue[] dvsProperties = QueryUtil.getProperties(
            _dataService,
            dvsRef,
            new String[] { PROP_DVS_UUID, PROP_DVS_CAP_HIGH_SHARES });

      // The uuid is needed later to match adapter port connections, and the high share capability
      // is copied into the result.
      if (ArrayUtils.isEmpty(dvsProperties)) {
         throw new Exception(I18nUtil.text("dvs.error.notFound"));
      }

      // One constraint drives both queries, so the port group keys and the VMs come from the same
      // set of port groups.
      Constraint pgConstraint = getPortgroupConstraint(dvsRef, resourcePoolKey);

      ResultSet dvpgResults = getPortgroupsData(pgConstraint);
      if (dvpgResults.error != null) {
         _logger.error(dvpgResults.error);
      }

      ResultSet vmResults = getVmData(pgConstraint);
      if (vmResults.error != null) {
         _logger.error(vmResults.error);
      }

      return processVmResControlData(dvsRef, dvsProperties, dvpgResults, vmResults);
   }

   /**
    * Builds the edit limits and adapter list for a batch of VM vNICs. The order of steps matters:
    * VM properties fill the host set before statistics are computed for those hosts, and the uuid
    * from those statistics is what the adapter filter compares against.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public VmResControlConfigInfoSpec getResourceControlVmConfig(
                                        final ManagedObjectReference dvsRef,
                                        final Object[] vmVnicInfoSpec)
                                           throws Exception {
      if (_dataService == null || dvsRef == null || ArrayUtils.isEmpty(vmVnicInfoSpec)) {
         _logger.error("Invalid argument specified.", MixedUtil.getInvalidEntityFault());
         return null;
      }

      // Group and process the vm-vnic data
      Map<ManagedObjectReference, VmUpdateResControlInfo> vmMap =
         getVmUpdateInfoMap(vmVnicInfoSpec);

      // Collects the hosts the VMs run on; used to limit the capacity statistics to those hosts.
      Set<ManagedObjectReference> hostSet = new HashSet<ManagedObjectReference>();

      PropertyValue[] vmProperties = queryVmVnicBatchUpdateInfo(vmMap);

      processVmVnicBatchUpdateInfo(vmProperties, vmMap, hostSet);

      // Get the current NIOC capacity that certain hosts can provide
      DvsResControlStatistics stats =
         getResControlStatistics(dvsRef, hostSet);

      // Filter the vnic information because originally, the VM Vnic information can be for any Distributed virtual switch
      // instance. We want to target only a particular Distributed virtual switch instance.  If that's not the case, we
      // should filter out the virtual ethernet cards
      validateVmVnicBatchUpdateInfo(vmMap, stats.dvsUuid);

      VmResControlConfigInfoSpec configInfo = new VmResControlConfigInfoSpec();
      configInfo.highShareValue = DEFAULT_HIGH_SHARES;

      // Example: fastest NIOC physical NIC 10000 Mbps and VM traffic reservation 2000 give
      // maxReservation 2000; with no NIC reporting a speed the fastest speed is 0 and so is
      // maxReservation.
      configInfo.maxReservation =
         Math.min(stats.maxPnicLinkSpeed, stats.reservedVmTrafficBandwidth);
      // The limit starts at the fastest NIC speed and drops to the VM traffic class limit only
      // when that limit is positive and smaller; -1, meaning no limit found, keeps the NIC speed.
      // Example: NIC 10000 with limit 4000 gives 4000, NIC 1000 with limit 4000 gives 1000.
      configInfo.maxLimit = stats.maxPnicLinkSpeed;

      if (stats.vmTrafficLimit > 0 &&
          stats.vmTrafficLimit < stats.maxPnicLinkSpeed) {
         configInfo.maxLimit = stats.vmTrafficLimit;
      }
      // Zero arises when no NIOC NIC reported a speed; the VM traffic limit cannot replace it
      // then, since it would have to be below 0.
      if (configInfo.maxLimit == 0) {
         configInfo.maxLimit = DEFAULT_MAX_LIMIT_MBPS;
      }

      // One VmVnicSpec per distinct VM, built in HashMap iteration order, so the array has no
      // particular order.
      List<VmVnicSpec> vmVnicSpecList = new ArrayList<VmVnicSpec>();
      for (VmUpdateResControlInfo updateInfo : vmMap.values()) {
         vmVnicSpecList.add(updateInfo.toVmVnicSpec());
      }
      configInfo.vmVnicSpec = vmVnicSpecList.toArray(new VmVnicSpec[vmVnicSpecList.size()]);

      return configInfo;
   }

   @type("VmwareDistributedVirtualSwitch")
   public ValidationCheckResult[] getResControlUpgradePrerequisites(
      final ManagedObjectReference dvsRef)
      throws Exception {
      // Delegates entirely to the validator; no argument checks happen here.
      return _resControlUpgradePrerequisitesValidator.validatePrerequisites(dvsRef);
   }

   @type("VmwareDistributedVirtualSwitch")
   public DvsResControlUpgradeStatistics getResControlUpgradeStatistics(
      final ManagedObjectReference dvsRef) throws Exception {

      // Counts what an upgrade would touch: user-defined pools, system pools with a CoS tag, port
      // groups using a user-defined pool and the VMs on them. Each count is set to zero before any
      // early return, so a return reports zero for every count not yet reached.
      DvsResControlUpgradeStatistics stats =
         new DvsResControlUpgradeStatistics();

      NetworkResourcePool[] pools = (NetworkResourcePool[]) QueryUtil.getProperty(
         _dataService, dvsRef, "networkResourcePool");

      stats.userDefinedNrpCount = 0;
      stats.modifiedSystemNrpCount = 0;

      // A null pool array means the switch has no pools, so all four counts stay 0.
      if (pools == null) {
         return stats;
      }

      // Each pool is counted at most once: non-system pools as user-defined, system pools only
      // when a CoS tag is specified.
      for (NetworkResourcePool pool : pools) {
         if (!DvsUtil.isSystemNetworkResourcePool(pool.key)) {
            stats.userDefinedNrpCount++;
         } else if (DvsUtil.isCosTagSpecified(pool)) {
            stats.modifiedSystemNrpCount++;
         }
      }

      stats.modifiedPortGroupCount = 0;
      stats.modifiedVmCount = 0;

      // With no user-defined pools no port group can reference one, so the port group query is
      // skipped.
      if (stats.userDefinedNrpCount == 0) {
         return stats;
      }

      // Retrieve port groups whose NRP keys match user-defined NRP keys.
      // Also, retrieve the VM count for each port group
      Constraint constraint =
         DvsUtil.createPortGroupsWithNrpConstraint(dvsRef);

      // Only the per-port-group VM count is requested; it is read back as an Integer below.
      QuerySpec query = QueryUtil. buildQuerySpec(
         constraint, new String[] { PROP_DVPG_VM_COUNT });

      Map<Object, Map<String, Object>> rs =
         Util.resultSetToMap(QueryUtil.getData(_dataService, query));

      // A null map is logged and the port group and VM counts stay 0 while the pool counts are
      // still returned.
      if (rs == null) {
         _logger.error(
            "Could not retrieve data for port groups associated with user-defined NRPs.",
            MixedUtil.getInvalidEntityFault());
         return stats;
      }

      // Each map entry is one matching port group.
      stats.modifiedPortGroupCount = rs.size();

      // VM counts are summed per port group, so the total counts a VM once for each such port
      // group it belongs to; a missing count adds nothing.
      for (Map<String, Object> resultItem : rs.values()) {
         // Compute the VM count
         Integer vmCount = (Integer) resultItem.get(PROP_DVPG_VM_COUNT);
         if (vmCount != null) {
            stats.modifiedVmCount += vmCount.intValue();
         }
      }

      return stats;
   }

   /**
    * Reads switch-level reservation properties, queries member hosts and hands both to
    * processResControlStatisticsData. A switch with no properties raises a not-found exception;
    * host query errors are only logged.
    */
   private DvsResControlStatistics getResControlStatistics(
                                      final ManagedObjectReference dvsRef,
                                      final Set<ManagedObjectReference> hostRefFilter)
                                         throws Exception {

      if (_dataService == null || dvsRef == null) {
         _logger.error("Invalid argument specified.", MixedUtil.getInvalidEntityFault());
         return null;
      }

      PropertyValue[] dvsProperties = QueryUtil.getProperties(
            _dataService,
            dvsRef,
            new String[] { PROP_DVS_UUID,
                           PROP_DVS_INFRASTRUCTURE_TRAFFIC,
                           PROP_DVS_TOTAL_NETWORK_RESOURCE_POOL_RESERVATION,
                           PROP_DVS_PNIC_CAPACITY_RATIO,
                           PROP_DVS_VIRTUAL_MACHINE_VNIC_RESERVATION });

      if (ArrayUtils.isEmpty(dvsProperties)) {
         throw new Exception(I18nUtil.text("dvs.error.notFound"));
      }

      // The host filter is passed to the data service only when it fits within the
      // constraint limit; otherwise all hosts are queried and filtered afterwards.
      boolean hasDataServiceHostFilter = hostRefFilter != null &&
                                         hostRefFilter.size() > 0 &&
                                         hostRefFilter.size() <= MAX_NUMBER_DATA_SERVICE_CONSTRAINTS;

      // Example: a filter of 3 hosts becomes 3 OR-ed identity constraints, while a filter of 60
      // exceeds the cap of 50, so every member host is queried and processHostProperties skips
      // those outside the filter.
      QuerySpec hostSpec = hasDataServiceHostFilter ? getDvsHostsQuerySpec(dvsRef, hostRefFilter)
                                                    : getDvsHostsQuerySpec(dvsRef, null);

      ResultSet hostResults = QueryUtil.getData(_dataService, hostSpec);
      if (hostResults.error != null) {
         _logger.error(hostResults.error);
      }

      return processResControlStatisticsData(dvsRef, hostRefFilter, dvsProperties, hostResults);
   }

   /**
    * Builds a query for the physical NIC and proxy switch config of member hosts that are
    * connected and powered on, ANDed with an optional OR of host identities. Disconnected or
    * powered-off hosts therefore add no NICs to any statistic.
    */
   private QuerySpec getDvsHostsQuerySpec(final ManagedObjectReference dvsRef,
                                          final Set<ManagedObjectReference> hostRefFilter) {
      Constraint dvsHostConstraint =
         QueryUtil.createConstraintForRelationship(
               dvsRef,
               RELATION_HOST,
               HostSystem.class.getSimpleName());

      Constraint hostConnectionPropConstraint =
         QueryUtil.createPropertyConstraint(
               HostSystem.class.getSimpleName(),
               PROP_HOST_CONNECTION_STATE,
               Comparator.EQUALS,
               HostSystem.ConnectionState.connected.name());

      Constraint hostPowerStatePropConstraint =
         QueryUtil.createPropertyConstraint(
               HostSystem.class.getSimpleName(),
               PROP_HOST_POWER_STATE,
               Comparator.EQUALS,
               HostSystem.PowerState.poweredOn.name());


      List<Constraint> hostConstraintList = new ArrayList<Constraint>();
      if (hostRefFilter != null &&
          hostRefFilter.size() > 0) {
         for (ManagedObjectReference hostRef : hostRefFilter) {
            hostConstraintList.add(QueryUtil.createObjectIdentityConstraint(hostRef));
         }
      }
      // With a null or empty filter the array is empty; the null check below decides whether this
      // combined filter becomes a fourth ANDed constraint.
      Constraint hostFilterConstraint =
         QueryUtil.combineIntoSingleConstraint(
            hostConstraintList.toArray(new Constraint[hostConstraintList.size()]), Conjoiner.OR);

      Constraint[] hostConstraints = hostFilterConstraint == null
                                       ? new Constraint[] { dvsHostConstraint,
                                                            hostConnectionPropConstraint,
                                                            hostPowerStatePropConstraint }
                                       : new Constraint[] { dvsHostConstraint,
                                                            hostConnectionPropConstraint,
                                                            hostPowerStatePropConstraint,
                                                            hostFilterConstraint };

      Constraint hostConstraint =
         QueryUtil.combineIntoSingleConstraint(
               hostConstraints,
               Conjoiner.AND);


      QuerySpec hostSpec = QueryUtil. buildQuerySpec(
            hostConstraint,
            new String[] { PROP_HOST_PNIC,
                           PROP_HOST_PROXYSWITCH });
      return hostSpec;
   }

   /**
    * Groups request entries by VM reference, so a VM listed several times gets one entry holding
    * the device keys of every listing. Entries that are not VmVnicInfoSpec are ignored, and a null
    * deviceKey array adds no keys but still creates the VM entry.
    */
   private Map<ManagedObjectReference, VmUpdateResControlInfo>
      getVmUpdateInfoMap(final Object[] vmVnicInfoSpec) {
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

   private PropertyValue[] queryVmVnicBatchUpdateInfo(
      final Map<ManagedObjectReference, VmUpdateResControlInfo> vmMap) throws Exception{
      // All VMs are read in one batched call; the flat result array is mapped back to VMs through
      // each value's resourceObject by processVmVnicBatchUpdateInfo.
      ManagedObjectReference[] vmRefs =
         vmMap.keySet().toArray(new ManagedObjectReference[vmMap.size()]);
      PropertyValue[] vmProperties = QueryUtil.getProperties(
         _dataService,
         vmRefs,
         new String[] { PROP_VM_HOST,
                        PROP_VM_CHANGE_VERSION,
                        PROP_VM_CONNECTION_STATE,
                        PROP_VM_DVS_NIC }
        );
      return vmProperties;
   }

   /**
    * Removes adapters whose distributed port is missing or whose switch uuid differs from dvsUuid;
    * adapters without a distributed port backing are passed over. Removal goes through the
    * iterator so the list can change while it is walked. dvsUuid is non-empty here because the
    * statistics step throws otherwise.
    */
   private void validateVmVnicBatchUpdateInfo(
      final Map<ManagedObjectReference, VmUpdateResControlInfo> vmMap, final String dvsUuid) {

      for (VmUpdateResControlInfo updateInfo : vmMap.values()) {
         Iterator<VirtualEthernetCard> iterator = updateInfo.virtualEthernetCards.iterator();
         while (iterator.hasNext()) {
            VirtualEthernetCard nic = iterator.next();
            if (!(nic.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo)) {
               continue;
            }
            VirtualEthernetCard.DistributedVirtualPortBackingInfo backing =
               (VirtualEthernetCard.DistributedVirtualPortBackingInfo) nic.backing;

            if (backing.port != null && dvsUuid.equals(backing.port.switchUuid)) {
               continue;
            }
            iterator.remove();
         }
      }
   }

   /**
    * Fills each VM entry from the flat property array: any non-null value marks the VM available,
    * a connected state marks it connected, its host goes into hostSet, its change version is kept,
    * and its distributed-port adapters are kept only when their key was requested. An empty result
    * raises a localized exception because none of the requested VMs could be read.
    */
   private void processVmVnicBatchUpdateInfo(
                                         final PropertyValue[] vmProperties,
                                         final Map<ManagedObjectReference, VmUpdateResControlInfo> vmMap,
                                         final Set<ManagedObjectReference> hostSet)
                                            throws Exception {

      if (ArrayUtils.isEmpty(vmProperties)) {
         throw new Exception(I18nUtil.text("vm.batchUpdateResControl.error.notFound"));
      }
      for (PropertyValue prop : vmProperties) {
         if (prop.value != null) {
            if (prop.resourceObject instanceof ManagedObjectReference) {
               ManagedObjectReference vmRef = (ManagedObjectReference) prop.resourceObject;
               VmUpdateResControlInfo updateInfo = vmMap.get(vmRef);
               // Values come only for VMs that were in the query, so the lookup is expected to
               // find an entry; the assert checks this only when assertions are enabled.
               assert updateInfo != null;
               updateInfo.isVmAvailable = true;

               if (PROP_VM_CONNECTION_STATE.equals(prop.propertyName)) {
                  VirtualMachine.ConnectionState connectionState =
                     (VirtualMachine.ConnectionState) prop.value;
                  if (connectionState == VirtualMachine.ConnectionState.connected) {
                     updateInfo.isVmConnected = true;
                  }
               } else if (PROP_VM_DVS_NIC.equals(prop.propertyName)) {
                  VirtualDevice[] ethernetCards = (VirtualDevice[]) prop.value;
                  if (!ArrayUtils.isEmpty(ethernetCards)) {
                     for (VirtualDevice dev : ethernetCards) {
                        if ((dev instanceof VirtualEthernetCard) &&
                            (((VirtualEthernetCard) dev).backing instanceof VirtualEthernetCard
                                                                        .DistributedVirtualPortBackingInfo)) {
                           VirtualEthernetCard nic = (VirtualEthernetCard) dev;
                           // Example: requested keys 4000 and 4002 with adapters 4000, 4001 and
                           // 4002 keep adapters 4000 and 4002.
                           if (updateInfo.deviceKeys.contains(nic.key)) {
                              updateInfo.virtualEthernetCards.add(nic);
                           }
                        }
                     }
                  }
               } else if (PROP_VM_HOST.equals(prop.propertyName)) {
                  if (prop.value instanceof ManagedObjectReference) {
                     hostSet.add((ManagedObjectReference) prop.value);
                  }
               } else if (PROP_VM_CHANGE_VERSION.equals(prop.propertyName)) {
                  updateInfo.changeVersion = (String) prop.value;
               }
            }
         }
      }
   }

   /**
    * Follows the vm relationship from the port groups matched by pgConstraint to their virtual
    * machines and requests the display properties and distributed-port adapters that
    * processVmProperties reads.
    */
   private ResultSet getVmData(final Constraint pgConstraint) throws Exception {
      Constraint dvpgVmConstraint =
         QueryUtil.createRelationalConstraint(RELATION_VM,
                                              pgConstraint,
                                              true,
                                              VirtualMachine.class.getSimpleName());

      QuerySpec query =
         QueryUtil.buildQuerySpec(
            dvpgVmConstraint,
            new String[] { PROP_NAME,
                           PROP_ICON_ID,
                           PROP_LABELIDS,
                           PROP_VM_DVS_NIC });

      ResultSet vmResults = QueryUtil.getData(_dataService, query);
      return vmResults;
   }

   /**
    * Only the port group key is requested; processVmResControlData turns these results into the
    * set of keys that adapters must match.
    */
   private ResultSet getPortgroupsData(final Constraint pgConstraint) throws Exception {
      QuerySpec pgSpec =
         QueryUtil.buildQuerySpec(
            pgConstraint,
            new String[] { PROP_KEY });

      ResultSet dvpgResults = QueryUtil.getData(_dataService, pgSpec);
      return dvpgResults;
   }

   /**
    * ANDs two conditions: the port group belongs to dvsRef and its VM vNIC resource pool key
    * equals resourcePoolKey.
    */
   private Constraint getPortgroupConstraint(final ManagedObjectReference dvsRef,
                                             final String resourcePoolKey) {
      Constraint dvsDvpgConstraint =
         QueryUtil.createConstraintForRelationship(
               dvsRef,
               RELATION_PORTGROUP,
               DistributedVirtualPortgroup.class.getSimpleName());

      Constraint dvpgPropConstraint =
         QueryUtil.createPropertyConstraint(
               DistributedVirtualPortgroup.class.getSimpleName(),
               PROP_DVPG_RES_POOL_KEY,
               Comparator.EQUALS,
               resourcePoolKey);

      Constraint pgConstraint =
         QueryUtil.combineIntoSingleConstraint(
               new Constraint[] { dvsDvpgConstraint, dvpgPropConstraint },
               Conjoiner.AND);
      return pgConstraint;
   }

   /**
    * Combines the three query results into the response. The switch uuid is required because
    * adapters are matched on their port connection's switch uuid, so without it a not-found
    * exception is thrown; an absent high share capability leaves highShareValue unset.
    */
   private DvsVmResControlSpec processVmResControlData(final ManagedObjectReference dvsRef,
                                                    final PropertyValue[] dvsProperties,
                                                    final ResultSet dvpgResults,
                                                    final ResultSet vmResults) throws Exception {
      DvsVmResControlSpec dvsSpec = new DvsVmResControlSpec();
      dvsSpec.dvsRef = dvsRef;
      String dvsUuid = null;
      for (PropertyValue prop : dvsProperties) {
         if (prop.value != null) {
            if (PROP_DVS_UUID.equals(prop.propertyName)) {
               dvsUuid = (String) prop.value;
            } else if (PROP_DVS_CAP_HIGH_SHARES.equals(prop.propertyName)) {
               dvsSpec.highShareValue = (Integer) prop.value;
            }
         }
      }

      if (StringUtils.isEmpty(dvsUuid)) {
         throw new Exception(I18nUtil.text("dvs.error.notFound"));
      }

      // Items with missing or empty keys are skipped, and null items give an empty set, which
      // makes every adapter fail the port group check.
      Set<String> dvpgKeySet = new HashSet<String>();
      if (dvpgResults.items != null) {
         for (ResultItem pgItem: dvpgResults.items) {
            String pgKey = (String) Util.getPropertyValue(pgItem, PROP_KEY);
            if (StringUtils.isNotEmpty(pgKey)) {
               dvpgKeySet.add(pgKey);
            }
         }
      }

      List<VmResControlSpec> vmResourceList =
         processVmProperties(vmResults, dvsUuid, dvpgKeySet);

      dvsSpec.vmResControlSpec =
         vmResourceList.toArray(new VmResControlSpec[vmResourceList.size()]);
      return dvsSpec;
   }

   /**
    * Emits one VmResControlSpec per qualifying adapter, so a VM with two adapters on matching port
    * groups appears twice. VMs with no adapter data are skipped.
    */
   private List<VmResControlSpec> processVmProperties(final ResultSet vmResults,
                                                      final String dvsUuid,
                                                      final Set<String> dvpgKeySet) {
      List<VmResControlSpec> vmResourceList = new ArrayList<VmResControlSpec>();
      if (vmResults.items != null) {
         for (ResultItem vmItem: vmResults.items) {
            VirtualDevice[] device =
               (VirtualDevice[]) Util.getPropertyValue(vmItem, PROP_VM_DVS_NIC);
            if (ArrayUtils.isEmpty(device)) {
               continue;
            }
            // Iterate through all devices the VM has
            for (VirtualDevice dev : device) {
               if (!(dev instanceof VirtualEthernetCard)) {
                  continue;
               }
               VirtualEthernetCard vnic = (VirtualEthernetCard) dev;
               if (!(vnic.backing
                     instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo)) {
                  continue;
               }
               PortConnection portData = ((VirtualEthernetCard
                                           .DistributedVirtualPortBackingInfo) vnic.backing).port;
               // A VM reached through the port groups may also have adapters on other port groups
               // or switches, so each adapter is checked again against the uuid and the key set.
               if (portData == null ||
                   !dvsUuid.equals(portData.switchUuid) ||
                   !dvpgKeySet.contains(portData.portgroupKey)) {
                  continue;
               }

               VmResControlSpec vmSpec = new VmResControlSpec();
               vmSpec.vmRef = (ManagedObjectReference) vmItem.resourceObject;
               vmSpec.name = (String) Util.getPropertyValue(vmItem, PROP_NAME);
               vmSpec.primaryIconId = (String) Util.getPropertyValue(vmItem, PROP_ICON_ID);
               vmSpec.labelIds = (String) Util.getPropertyValue(vmItem, PROP_LABELIDS);
               vmSpec.networkAdapterName =
                  (vnic.deviceInfo == null) ? null : vnic.deviceInfo.label;
               vmSpec.deviceKey = vnic.key;
               vmSpec.resourceAllocation = vnic.resourceAllocation;
               // An entry needs a VM reference, name, icon id, adapter label and a positive device
               // key, while labelIds may be empty. A failing adapter is logged and left out
               // instead of failing the whole call.
               if (vmSpec.vmRef != null &&
                   !StringUtils.isEmpty(vmSpec.name) &&
                   !StringUtils.isEmpty(vmSpec.primaryIconId) &&
                   !StringUtils.isEmpty(vmSpec.networkAdapterName) &&
                   vmSpec.deviceKey > 0) {
                  vmResourceList.add(vmSpec);
               } else {
                  _logger.error(
                        "Invalid virtual machine NIC properties.",
                        MixedUtil.getInvalidEntityFault());
               }
            }
         }
      }
      return vmResourceList;
   }

   /**
    * Reads the switch-level values, requires the uuid, fills a statistics object and lets
    * processHostProperties add the NIC figures. Defaults are 0 for reservations and ratio, and -1
    * for the VM traffic limit when no limit is set or no virtualMachine class exists.
    */
   private DvsResControlStatistics processResControlStatisticsData(
                                      final ManagedObjectReference dvsRef,
                                      final Set<ManagedObjectReference> hostRefFilter,
                                      final PropertyValue[] dvsProperties,
                                      final ResultSet hostResults) throws Exception {
      String dvsUuid = null;
      int reservedVmTrafficBandwidthMbps = 0;
      int vmTrafficLimitMbps = -1;
      int reservedInfrastructureTrafficBandwidthMbps = 0;
      int pnicCapacityRatio = 0;
      long reservedVmVnicPoolBandwidthMbps = 0;
      long aggregatedVmBandwidthReservation = 0;
      for (PropertyValue prop : dvsProperties) {
         if (prop.value != null) {
            if (PROP_DVS_UUID.equals(prop.propertyName)) {
               dvsUuid = (String) prop.value;

            } else if (PROP_DVS_INFRASTRUCTURE_TRAFFIC.equals(prop.propertyName)) {
               HostInfrastructureTrafficResource[] infrastructureTraffic =
                  (HostInfrastructureTrafficResource[]) prop.value;
               if (!ArrayUtils.isEmpty(infrastructureTraffic)) {
                  for (HostInfrastructureTrafficResource trafficConfig : infrastructureTraffic) {
                     // A missing allocation or reservation counts as 0 and a missing limit as -1.
                     int reservation =
                        (trafficConfig.allocationInfo != null &&
                         trafficConfig.allocationInfo.reservation != null)
                            ? trafficConfig.allocationInfo.reservation.intValue()
                            : 0;
                     int limit =
                        (trafficConfig.allocationInfo != null &&
                         trafficConfig.allocationInfo.limit != null)
                            ? trafficConfig.allocationInfo.limit.intValue()
                            : -1;

                     // Every class's reservation goes into the infrastructure total, the VM class
                     // included. Example: virtualMachine reserving 500 with limit 2000 plus
                     // another class reserving 1000 give an infrastructure total of 1500, VM
                     // reservation 500 and VM limit 2000.
                     reservedInfrastructureTrafficBandwidthMbps += reservation;
                     if (HostInfrastructureTrafficClass.virtualMachine.toString().equals(trafficConfig.key)) {
                        reservedVmTrafficBandwidthMbps = reservation;
                        vmTrafficLimitMbps = limit;
                     }
                  }
               }
            } else if (PROP_DVS_TOTAL_NETWORK_RESOURCE_POOL_RESERVATION.equals(prop.propertyName)) {
               // Only a Long value is read; any other type leaves the pool reservation at 0.
               if (prop.value instanceof Long) {
                  reservedVmVnicPoolBandwidthMbps =
                     (prop.value != null) ? ((Long) prop.value).longValue() : 0;
               }
            } else if (PROP_DVS_PNIC_CAPACITY_RATIO.equals(prop.propertyName)) {
               if (prop.value instanceof Integer) {
                  pnicCapacityRatio = ((Integer) prop.value).intValue();
               }
            } else if (PROP_DVS_VIRTUAL_MACHINE_VNIC_RESERVATION.equals(prop.propertyName)) {
               // Per-adapter reservations are summed into a long, so reservations of 100, 250 and
               // 0 give 350.
               if (prop.value instanceof VnicAllocatedResource[]) {
                  VnicAllocatedResource[] vnicAllocations = (VnicAllocatedResource[]) prop.value;
                  for (VnicAllocatedResource vnicReservation : vnicAllocations) {
                     aggregatedVmBandwidthReservation += vnicReservation.reservation;
                  }
               }
            }
         }
      }

      if (StringUtils.isEmpty(dvsUuid)) {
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

      // Host processing comes after reservedVmTrafficBandwidth is set, because each NIC speed is
      // compared with it.
      processHostProperties(hostRefFilter, hostResults, dvsUuid, stats);

      return stats;

   }

   /**
    * Walks the physical NICs each host attaches to this switch's proxy switch. Every such NIC
    * counts toward totalPnicCount; NICs with resource pool scheduling explicitly disallowed are
    * counted as excluded and left out of the speed range and reservation count, yet their speed
    * still adds to totalPnicBandwidth. NICs with no or non-positive speed add only to the counts.
    */
   private void processHostProperties(final Set<ManagedObjectReference> hostRefFilter,
                                      final ResultSet hostResults,
                                      final String dvsUuid,
                                      final DvsResControlStatistics stats) {
      int totalPnicCount = 0;
      int excludedPnicCount = 0;
      int minPnicLinkSpeedMbps = Integer.MAX_VALUE;
      int maxPnicLinkSpeedMbps = 0;
      int totalPnicBandwidthMbps = 0;
      int reservedPnicCount = 0;
      if (hostResults.items != null) {
         for (ResultItem hostItem: hostResults.items) {
            // This filter matters when the host set was too large to send to the data service and
            // all member hosts came back; a null or empty filter keeps every host.
            if (hostRefFilter != null && hostRefFilter.size() > 0) {
               ManagedObjectReference hostRef = (ManagedObjectReference) hostItem.resourceObject;
               if (!hostRefFilter.contains(hostRef)) {
                  continue;
               }
            }

            PhysicalNic[] pnics =
               (PhysicalNic[]) Util.getPropertyValue(hostItem, PROP_HOST_PNIC);
            HostProxySwitch[] proxySwitches =
               (HostProxySwitch[]) Util.getPropertyValue(hostItem, PROP_HOST_PROXYSWITCH);

            HostProxySwitch proxySwitch = getProxySwitch(proxySwitches, dvsUuid);
            List<PhysicalNic> proxySwitchPnics =
               getProxySwitchPhysicalNics(proxySwitch, pnics);

            for (PhysicalNic pnic: proxySwitchPnics) {
               totalPnicCount++;
               boolean isNiocEnabledPnic = true;

               // A null scheduler flag is treated as allowed.
               if (pnic.resourcePoolSchedulerAllowed != null && !pnic.resourcePoolSchedulerAllowed) {
                  excludedPnicCount++;
                  isNiocEnabledPnic = false;
               }

               if (pnic.linkSpeed != null && pnic.linkSpeed.speedMb > 0) {
                  if (isNiocEnabledPnic) {
                     maxPnicLinkSpeedMbps = Math.max(pnic.linkSpeed.speedMb, maxPnicLinkSpeedMbps);
                     minPnicLinkSpeedMbps = Math.min(pnic.linkSpeed.speedMb, minPnicLinkSpeedMbps);
                     // Counts NIOC NICs fast enough to carry the whole VM traffic reservation;
                     // with a reservation of 0 every NIOC NIC with a known speed qualifies.
                     if (pnic.linkSpeed.speedMb >= stats.reservedVmTrafficBandwidth) {
                        reservedPnicCount++;
                     }
                  }
                  totalPnicBandwidthMbps += pnic.linkSpeed.speedMb;
               }
            }
         }
      }

      // If no NIOC NIC reported a speed, min is still Integer.MAX_VALUE and max is 0, so this
      // clamps min to 0; otherwise min is already at most max and stays the same.
      minPnicLinkSpeedMbps = Math.min(minPnicLinkSpeedMbps, maxPnicLinkSpeedMbps);
      stats.totalPnicCount = totalPnicCount;
      stats.excludedPnicCount = excludedPnicCount;
      stats.maxPnicLinkSpeed = maxPnicLinkSpeedMbps;
      stats.minPnicLinkSpeed = minPnicLinkSpeedMbps;
      stats.totalPnicBandwidth = totalPnicBandwidthMbps;
      // Example: VM reservation 1000 and NIOC NIC speeds 10000, 1000 and 100 give
      // reservedPnicCount 2 and a pool bandwidth of 2000.
      stats.totalVmVnicPoolBandwidth = reservedPnicCount * stats.reservedVmTrafficBandwidth;
   }

   /**
    * Returns the first proxy switch whose dvsUuid equals the switch uuid, or null when the host
    * has none for this switch, which in turn gives that host no NICs.
    */
   private HostProxySwitch getProxySwitch(final HostProxySwitch[] proxySwitches,
                                          final String dvsUuid) {
      if (ArrayUtils.isEmpty(proxySwitches) || StringUtils.isEmpty(dvsUuid)) {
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
    * Resolves the proxy switch's NIC keys to the host's PhysicalNic objects, in the order of the
    * proxy switch keys. Null NICs and empty keys are skipped; a key matching several NICs adds
    * each of them, and a key with no match adds nothing.
    */
   private List<PhysicalNic> getProxySwitchPhysicalNics(final HostProxySwitch proxySwitch,
                                                        final PhysicalNic[] physicalNics) {
      ArrayList<PhysicalNic> switchPnics = new ArrayList<PhysicalNic>();
      if (ArrayUtils.isEmpty(physicalNics) || proxySwitch == null
            || ArrayUtils.isEmpty(proxySwitch.pnic))
      {
         return switchPnics;
      }
      for (String pnicKey : proxySwitch.pnic) {
         if (StringUtils.isEmpty(pnicKey)) {
            continue;
         }
         for (PhysicalNic pnic : physicalNics) {
            if (pnic == null) {
               continue;
            }
            if (pnicKey.equals(pnic.key)) {
               // Found the physicalNic
               switchPnics.add(pnic);
            }
         }
      }
      return switchPnics;
   }
}
