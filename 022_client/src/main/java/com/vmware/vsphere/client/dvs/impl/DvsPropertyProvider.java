/*
 * Answers data-service property requests about distributed switches, their ports and host members,
 * and about datacenters, folders, hosts and VMs; each public get method carries a type annotation
 * naming the model types it serves and receives the target object's reference. Most methods either
 * resolve a managed object and call the vSphere API directly (port fetches, compatibility checks,
 * supported specs, IP pools) or build QueryUtil constraint queries against the shared DataService
 * and post-process the results. Two private pipelines do the heavier work. Disconnected-VM
 * detection collects each VM's ethernet cards and related networks, turns those networks into
 * comparable keys, then flags cards whose backing points at no known key. Resource-pool VM lookup
 * joins VMs from fixed-pool portgroups, override-allowed portgroup ports and standalone ports.
 * Several methods return null, not an empty array, when nothing matches.
 */
package com.vmware.vsphere.client.dvs.impl;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.IpPoolManager;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager.CompatibilityResult;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager.DvsProductSpec;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager.HostContainer;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager.HostContainerFilter;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager.HostDvsFilterSpec;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager.HostDvsMembershipFilter;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.dvs.NetworkOffloadSpec;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.fault.DvsOperationBulkFault;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vim.host.VirtualNicManagerInfo;
import com.vmware.vim.binding.vim.vApp.IpPool;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard.DistributedVirtualPortBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard.LegacyNetworkBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard.NetworkBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard.OpaqueNetworkBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCardOption;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.dvs.api.DvsHostCompatibilityInfo;
import com.vmware.vsphere.client.dvs.api.DvsHostMemberInfo;
import com.vmware.vsphere.client.dvs.ports.DistributedVirtualPortQuerySpecBuilder;
import com.vmware.vsphere.client.modules.api.network.ProxySwitchSpec;
import com.vmware.vsphere.client.network.HealthCheckRuntimeInfo;
import com.vmware.vsphere.client.network.vm.api.spec.DisconnectedVmVnicsSpec;
import com.vmware.vsphere.client.networking.util.ServiceContent;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property Provider for Distributed Virtual Switches.
 */
public class DvsPropertyProvider implements PropertyProviderBean {
   
   /**
    * Read through a type-filtered summary path, so it only yields a value for opaque networks;
    * paired with the id property below to build the "type/id" key matched against opaque vnic
    * backings.
    */
   private static final String OPAQUE_NETWORK_TYPE_PROPERTY = 
         "summary[@type='OpaqueNetworkSummary'].opaqueNetworkType";
   private static final String OPAQUE_NETWORK_ID_PROPERTY = 
         "summary[@type='OpaqueNetworkSummary'].opaqueNetworkId";
   /**
    * Separator between type and id in opaque network keys; the same builder is used for network
    * results and for vnic backings, so both sides of the comparison agree.
    */
   private static final char OPAQUE_NETWORK_KEY_DELIMITER = '/';
   /**
    * Portgroup key property; its value is what a distributed port backing's portgroupKey is
    * compared against when validating vnics.
    */
   private static final String DVPG_KEY_PROPERTY = "key";
   /**
    * Shared by all methods; failures in partial lookups are logged here instead of thrown, so
    * callers get partial or empty results.
    */
   private static Log _logger = LogFactory.getLog(DvsPropertyProvider.class);

   /**
    * Every QueryUtil lookup in this provider goes through this service; it is set once in the
    * constructor and never replaced.
    */
   private DataService _dataService;

   /**
    * The VM's full device list; only VirtualEthernetCard entries are kept from it.
    */
   private static final String HARDWARE_DEVICE_PROPERTY = "config.hardware.device";
   /**
    * Fault tolerance info, used to drop secondary VMs so one FT pair is reported once.
    */
   private static final String FT_INFO_PROPERTY = "summary.config.ftInfo";

   /**
    * Count of ports outside any portgroup; a positive value is the only trigger for the
    * standalone-port scan in getNetworkResourcePoolVms.
    */
   private static final String NUM_STANDALONE_PORTS_PROPERTY = "config.numStandalonePorts";
   
   /**
    * Networks related to a VM; their keys form the set each vnic backing must be found in.
    */
   private static final String NETWORK_PROPERTY = "allNetwork";
   private static final String PORTGROUP_PROPERTY = "portgroup";
   private static final String PROPERTY_PARENT = "parent";
   private static final String PROPERTY_DC_NETWORK_FOLDER = "networkFolder";
   /**
    * Read from a switch and cast to a reference; used as the recursive host container for
    * compatibility checks and as the datacenter passed to the IP pool query.
    */
   private static final String PROPERTY_DVS_DC = "dc";

   // The dvPortgroup config key property.
   private static final String DVPG_CONFIG_KEY = "config.key";

   // The dvPortgroup network resource pool key property.
   private static final String DVPG_NRP_KEY = "config.defaultPortConfig.networkResourcePoolKey.value";

   // The dvPortgroup virtual machines\vmnics.
   private static final String DVPG_VM = "vm";

   // The dvPortgroup network resource pool override allowed by user.
   private static final String DVPG_NRP_OVERRIDE_ALLOWED = "config.policy.networkResourcePoolOverrideAllowed";

   // Fetched port related properties.
   private static final String DVPORT_CONNECTED_ENTITY = "connectedEntityReference";
   /**
    * Pool key read per port; compared with the requested pool key, a null on both sides counting
    * as a match.
    */
   private static final String DVPORT_NRP = "networkResourcePoolKey";
   
   /**
    * The data service must be non-null for every query-based method; no check is done here.
    */
   public DvsPropertyProvider(final DataService dataService) {
      _dataService = dataService;
   }

   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   @Deprecated
   public int getAvailablePorts(ManagedObjectReference dvsRef) throws Exception {
      // The reference is cast straight to DistributedVirtualSwitch, so only switch references are
      // valid input.
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject(dvsRef);

      // Criteria for free ports: not connected and not uplink ports. A switch with 8 free
      // non-uplink ports returns 8.
      PortCriteria pc = new PortCriteria();
      pc.connected = false;
      pc.uplinkPort = false;
      String[] availablePortKeys = dvs.fetchPortKeys(pc);
      // A null key array means no port matched, reported as zero.
      if (availablePortKeys == null) {
         return 0;
      }
      return availablePortKeys.length;
   }

   @type("VmwareDistributedVirtualSwitch")
   public PvlanMapEntry[] getPvlanConfig(ManagedObjectReference dvsRef) throws Exception {
      // All work, including how the PVLAN map is read, is delegated to DvsUtil with the shared
      // data service.
      return DvsUtil.getPvlanConfig(_dataService, dvsRef);
   }

   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DistributedVirtualPort[] getPortsByKey(final ManagedObjectReference dvsRef,
         final Object[] portKeys) throws Exception {
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject(dvsRef);
      // Keys are turned into strings with toString, so portKeys and each of its elements must be
      // non-null; an empty array yields an empty key filter.
      PortCriteria criteria = new PortCriteria();
      criteria.portKey = new String[portKeys.length];
      for (int i = 0; i < portKeys.length; ++i) {
         criteria.portKey[i] = portKeys[i].toString();
      }
      return dvs.fetchPorts(criteria);
   }

   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DistributedVirtualPort[] getPorts(ManagedObjectReference dvsRef,
         PortCriteria portCriteria) throws Exception {

      // A null criteria becomes a fresh PortCriteria with no filter fields set, which is passed
      // unchanged to fetchPorts.
      if (portCriteria == null) {
         portCriteria = new PortCriteria();
      }
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject(dvsRef);

      return dvs.fetchPorts(portCriteria);
   }

   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DistributedVirtualPort[] getRefreshedPorts(ManagedObjectReference dvsRef,
         Object[] portKeys) throws Exception {
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject(dvsRef);

      // Copying into a String array requires every key to be a String; any other element type
      // fails the copy.
      String[] keys = Arrays.copyOf(portKeys, portKeys.length, String[].class);
      // First narrows the requested keys to those that are connected, so only connected ports get
      // refreshed and returned.
      PortCriteria pc = new PortCriteria();
      pc.connected = true;
      pc.portKey = keys;
      keys = dvs.fetchPortKeys(pc);
      // No connected port among the requested keys gives an empty array, and no refresh call is
      // made.
      if (keys == null) {
         return new DistributedVirtualPort[0];
      }

      // A bulk fault from some hosts is only logged, so ports on the hosts that did refresh are
      // still fetched below.
      try {
         dvs.refreshPortState(keys);
      } catch (DvsOperationBulkFault bulkFault) {
         _logger.info("Refreshing port state failed for some hosts", bulkFault);
      }
      // Reuses the connected filter with the narrowed key list, so the fetch returns exactly the
      // ports just refreshed.
      pc.portKey = keys;

      return dvs.fetchPorts(pc);
   }

   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsHostCompatibilityInfo[] getDvsIncompatHostCompatibilityInfo(
         ManagedObjectReference dvsRef) throws Exception {
      // Filters the full compatibility list down to hosts that have at least one error string; a
      // null or empty error array counts as compatible.
      assert(dvsRef != null);
      DvsHostCompatibilityInfo[] hostCompatInfos = getDvsHostCompatibilityInfo(dvsRef);
      if (hostCompatInfos != null) {
         ArrayList<DvsHostCompatibilityInfo> hostIncompatList = new ArrayList<DvsHostCompatibilityInfo>();
         for (DvsHostCompatibilityInfo hostCompatInfo: hostCompatInfos) {
            if (hostCompatInfo.compatibilityError != null
                  && hostCompatInfo.compatibilityError.length > 0) {
               hostIncompatList.add(hostCompatInfo);
            }
         }
         // Returns null, not an empty array, when every host is compatible or no compatibility
         // data exists.
         if (!hostIncompatList.isEmpty()) {
            DvsHostCompatibilityInfo[] hostIncompatInfos =
                  new DvsHostCompatibilityInfo[hostIncompatList.size()];
            hostIncompatList.toArray(hostIncompatInfos);
            return hostIncompatInfos;
         }
      }
      return null;
   }

   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsHostCompatibilityInfo[] getDvsHostCompatibilityInfo(
         ManagedObjectReference dvsRef) throws Exception {

      assert(dvsRef != null);

      // Resolves the switch manager from the service instance of the vCenter that owns the switch
      // reference.
      VcService service = VimSessionUtil.getService(dvsRef.getServerGuid());
      DistributedVirtualSwitchManager manager = (DistributedVirtualSwitchManager) ManagedObjectUtil
            .getManagedObject(service.getServiceInstanceContent().dvSwitchManager);

      // The check scans recursively under the switch's datacenter; the inclusive container filter
      // keeps every host found there.
      HostContainer hostContainer = new HostContainer();
      hostContainer.container = (ManagedObjectReference)QueryUtil
            .getProperty(_dataService, dvsRef, PROPERTY_DVS_DC);
      hostContainer.recursive = true;

      HostContainerFilter filterSpec = new HostContainerFilter();
      filterSpec.hostContainer = hostContainer;
      filterSpec.inclusive = true;

      HostDvsFilterSpec[] hostDvsFilterSpec = { filterSpec };

      // Passing the existing switch reference checks hosts against this switch as configured, not
      // against a new product spec.
      DvsProductSpec productSpec = new DvsProductSpec();
      productSpec.distributedVirtualSwitch = dvsRef;

      CompatibilityResult[] compatResults =
            manager.checkCompatibility(hostContainer, productSpec, hostDvsFilterSpec);
      if (compatResults != null) {
         // Results are keyed by host reference so the name lookup below, which returns in its own
         // order, can be matched back; capacity is twice the result count.
         HashMap<ManagedObjectReference, DvsHostCompatibilityInfo> compatInfoMap =
               new HashMap<ManagedObjectReference, DvsHostCompatibilityInfo>(
               compatResults.length * 2);

         for (CompatibilityResult compatResult: compatResults) {
            DvsHostCompatibilityInfo compatInfo = new DvsHostCompatibilityInfo();
            compatInfo.hostRef = compatResult.host;

            // Each fault becomes one string; for a RuntimeFault the non-empty message texts are
            // joined with newlines. Messages "A", "", "B" give "A\nB"; a fault with no usable text
            // gives null.
            if (compatResult.error != null) {
               String[] compatErrors = new String[compatResult.error.length];
               int i = 0;
               for (Exception ex: compatResult.error) {
                  if (ex instanceof RuntimeFault) {
                     RuntimeFault rf = (RuntimeFault) ex;
                     LocalizableMessage[] messages = rf.getFaultMessage();
                     String resultMessage = null;
                     for (LocalizableMessage lm: messages != null ? messages
                           : new LocalizableMessage[0]) {
                        if (lm != null && StringUtils.isNotEmpty(lm.getMessage())) {
                           if (resultMessage == null) {
                              resultMessage = lm.getMessage();
                           } else {
                              resultMessage += '\n' + lm.getMessage();
                           }
                        }
                     }
                     // Slot i advances only for RuntimeFault entries, so other exception types
                     // leave their slot null at the end of the array.
                     compatErrors[i++] = resultMessage;
                  }
               }
               compatInfo.compatibilityError = compatErrors;
            }
            compatInfoMap.put(compatInfo.hostRef, compatInfo);
         }

         // One batched name query for all hosts instead of one query per host.
         PropertyValue[] hostNames = QueryUtil.getProperty(
               _dataService, compatInfoMap.keySet().toArray(), "name");
         // Sized by the number of compatibility results; entries are filled in the order the name
         // values come back.
         DvsHostCompatibilityInfo[] compatInfos =
               new DvsHostCompatibilityInfo[compatResults.length];
         if (hostNames != null) {
            int i = 0;
            for (PropertyValue hostName: hostNames) {
               // The name value's resourceObject is the host reference, which is the map key set
               // above.
               DvsHostCompatibilityInfo compatInfo = compatInfoMap.get(hostName.resourceObject);
               if (compatInfo != null) {
                  compatInfo.hostName = (String) hostName.value;
               }
               compatInfos[i++] = compatInfo;
            }
         }
         // Sorted by host name before returning, matching the member lists below.
         DvsUtil.sortByHostName(compatInfos);
         return compatInfos;
      }
      return null;
   }

   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsHostMemberInfo[] getDvsNewCompatibleHostInfo(
         ManagedObjectReference dvsRef) throws Exception {
      // Hosts not yet on the switch but compatible with it, as computed by DvsUtil; returns null
      // when there are none.
      assert(dvsRef != null);

      HashMap <ManagedObjectReference, DvsHostMemberInfo> hostMembersInfoMap
                = DvsUtil.getDvsNewCompatHosts(_dataService, dvsRef);

      if (hostMembersInfoMap != null && hostMembersInfoMap.keySet().size() > 0) {
         // Host properties are loaded into the map's values before sorting, since sorting is by
         // host name.
         DvsUtil.loadHostPropsForDvsHostMemberInfo(_dataService, hostMembersInfoMap);
         final DvsHostMemberInfo[] hostMemberInfos =
               hostMembersInfoMap.values().toArray(
               new DvsHostMemberInfo[hostMembersInfoMap.values().size()]);
         DvsUtil.sortByHostName(hostMemberInfos);
         return hostMemberInfos;
      }
      return null;
   }

   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsHostMemberInfo[] getDvsHostMemberInfo(ManagedObjectReference dvsRef)
         throws Exception {
      // Same flow as the compatible-host lookup, but starting from the switch's current host
      // members.
      assert(dvsRef != null);

      HashMap <ManagedObjectReference, DvsHostMemberInfo> hostMembersInfoMap =
               DvsUtil.getDvsHostMembers(_dataService, dvsRef);

      if (hostMembersInfoMap != null && hostMembersInfoMap.keySet().size() > 0) {
         DvsUtil.loadHostPropsForDvsHostMemberInfo(_dataService, hostMembersInfoMap);
         final DvsHostMemberInfo[] hostMemberInfos =
               hostMembersInfoMap.values().toArray(
               new DvsHostMemberInfo[hostMembersInfoMap.values().size()]);
         DvsUtil.sortByHostName(hostMemberInfos);
         return hostMemberInfos;
      }
      return null;
   }

   @type(value = "HostSystem")
   public ProxySwitchSpec[] getDvsesByUuids(ManagedObjectReference hostRef, Object[] uuids)
         throws Exception {
      assert(hostRef != null);

      // The manager stays null when the service or its content cannot be resolved; the loop still
      // yields one spec per UUID, with only the UUID set.
      DistributedVirtualSwitchManager dvsManager = null;
      VcService vcService = VimSessionUtil.getService(hostRef.getServerGuid());
      if (vcService != null) {
         ServiceInstanceContent sic = vcService.getServiceInstanceContent();
         if (sic != null) {
               dvsManager = (DistributedVirtualSwitchManager) ManagedObjectUtil
                  .getManagedObject(sic.dvSwitchManager);
         }
      }
      ArrayList<ProxySwitchSpec> result = new ArrayList<ProxySwitchSpec>();

      // Output order follows the input UUIDs, one spec each; every element must be a String or the
      // cast fails.
      for (Object uuid : uuids) {
         String uuidString = (String) uuid;
         ProxySwitchSpec proxySwitchSpec = new ProxySwitchSpec();
         proxySwitchSpec.dvsUuid = uuidString;
         result.add(proxySwitchSpec);
         if (dvsManager == null) {
            continue;
         }

         ManagedObjectReference mor;
         try {
            mor = dvsManager.querySwitchByUuid(uuidString);
         } catch (NotFound e) {
            proxySwitchSpec.dvsRef = null;
            proxySwitchSpec.isGhostProxySwitch = true;
            continue;
         }
         proxySwitchSpec.dvsRef = mor;
      }

      return result.toArray(new ProxySwitchSpec[result.size()]);
   }

   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public CompatibilityResult[] getDvsHostCompatibility(
         ManagedObjectReference dvsRef, ProductSpec productInfo)
               throws Exception {

      // Compares the switch's member hosts against the candidate product spec, for example before
      // an upgrade to a newer switch version.
      ServiceContent serviceContent = new ServiceContent(dvsRef.getServerGuid());
      DistributedVirtualSwitchManager dvsManager = serviceContent.getDvsManager();

      HostContainer hostContainer = new HostContainer();
      hostContainer.container = (ManagedObjectReference) QueryUtil
            .getProperty(_dataService, dvsRef, PROPERTY_DVS_DC);
      hostContainer.recursive = true;

      // Unlike the container filter in getDvsHostCompatibilityInfo, this filter targets membership
      // in this switch, with inclusive set to true.
      HostDvsMembershipFilter filterSpec = new HostDvsMembershipFilter();
      filterSpec.distributedVirtualSwitch= dvsRef;
      filterSpec.inclusive = true;

      DvsProductSpec productSpec = new DvsProductSpec();
      productSpec.newSwitchProductSpec = productInfo;

      HostDvsFilterSpec[] hostDvsFilterSpec = { filterSpec };
      CompatibilityResult[] results = dvsManager.checkCompatibility(
            hostContainer, productSpec, hostDvsFilterSpec);
      return results;
   }

   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public HostMember[] getHostMember(ManagedObjectReference dvsRef, Object[] hostRefArray)
           throws Exception {
      // A null switch reference gives null without any query.
      if (dvsRef == null) {
         return null;
      }

      // The full member list; returned as is when no host filter is given.
      final HostMember[] memberArray =
            (HostMember[]) QueryUtil.getProperty(_dataService, dvsRef, "config.host");
      if (hostRefArray == null || hostRefArray.length == 0) {
         return memberArray;
      } else {
         // Duplicate requested hosts collapse in the set. Requesting [h1, h1, h2] gives a result
         // array of length 2.
         final Set<Object> hostSet = new HashSet<Object>();
         hostSet.addAll(Arrays.asList(hostRefArray));

         // The array has one slot per distinct requested host; slots with no matching member stay
         // null, and all stay null when the switch has no members.
         HostMember[] result = new HostMember[hostSet.size()];
         if (memberArray == null) {
            return result;
         }
         int fetchedMembers = 0;
         for (HostMember member : memberArray) {
            // Stops scanning once every slot is filled.
            if (fetchedMembers >= result.length) {
               break;
            }

            // Membership is tested against each member's configured host reference.
            if (hostSet.contains(member.config.host)) {
               result[fetchedMembers++] = member;
            }
         }
         return result;
      }
   }

   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public HealthCheckRuntimeInfo[] getHostMemberRuntimeInfo(
         ManagedObjectReference dvsRef) throws Exception {

      // A reference that resolves to no switch gives null before any query is made.
      DistributedVirtualSwitch dvs =
            (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);
      if (dvs == null) {
         return null;
      }

      HostMember[] members =
            (HostMember[]) QueryUtil.getProperty(_dataService, dvsRef, "config.host");

      // One health entry is created per member host; no entries means no members, reported as
      // null.
      Map<ManagedObjectReference, HealthCheckRuntimeInfo> healthInfoByHost =
            DvsHealthCheckUtil.getHealthInfoByHost(members);

      if (healthInfoByHost == null || healthInfoByHost.isEmpty()) {
         // No host members.
         return null;
      }

      // These two update calls come first, since the filter below depends on the host name being
      // filled in on each entry.
      DvsHealthCheckUtil.updateHostRuntimeInfo(_dataService, healthInfoByHost);

      DvsHealthCheckUtil.updateHealthCheckResults(_dataService, dvsRef, healthInfoByHost);

      // An explicit iterator is used so entries can be removed during the loop without a
      // concurrent modification error.
      Iterator<Entry<ManagedObjectReference, HealthCheckRuntimeInfo>> hist =
            healthInfoByHost.entrySet().iterator();

      while (hist.hasNext()) {
         HealthCheckRuntimeInfo currentInfo = hist.next().getValue();
         if (StringUtils.isEmpty(currentInfo.hostName)) {
            // Remove unknown host members.
            hist.remove();
         }
      }

      // The uplink, stale-result and summary steps work on this array, in this order, after
      // unknown hosts have been removed.
      HealthCheckRuntimeInfo[] healthInfo =
            healthInfoByHost.values().toArray(
                  new HealthCheckRuntimeInfo[healthInfoByHost.size()]);

      DvsHealthCheckUtil.updateHealthCheckUplinksInfo(dvs, members, healthInfo);

      DvsHealthCheckUtil.removeStaleHealthCheckResults(healthInfo);

      DvsHealthCheckUtil.updateHealthCheckResultsSummary(healthInfo);

      return healthInfo;
   }

   @type(value = "HostSystem")
   public VirtualNicManagerInfo getVirtualNicManagerInfo(ManagedObjectReference host)
         throws Exception {
      // Reads the host's virtual NIC manager reference, then asks that manager for its info.
      ManagedObjectReference vNicManagerRef = (ManagedObjectReference) QueryUtil.getProperty(
            _dataService, host, "virtualNicManager");
      VirtualNicManager manager = (VirtualNicManager) ManagedObjectUtil
            .getManagedObject(vNicManagerRef);
      return manager.getInfo();
   }

   @type(value = "Folder,Datacenter")
   public ProductSpec[] getSupportedProductSpec(ManagedObjectReference mor) {
      // Works from any Folder or Datacenter reference; only its server GUID is used to reach the
      // switch manager.
      ServiceContent serviceContent = new ServiceContent(mor.getServerGuid());
      DistributedVirtualSwitchManager dvsManager = serviceContent.getDvsManager();
      // Without a switch manager the error is logged and null is returned.
      if (dvsManager != null) {
         return dvsManager.querySupportedSwitchSpec(true);
      } else {
         _logger.error("DistributedVirtualSwitchManager is required to retrieve "
               + "the DVS supported ProductSpec");
         return null;
      }
   }

   @type(value = "Folder,Datacenter")
   public NetworkOffloadSpec[] getSupportedNetworkOffloadSpec(
         ManagedObjectReference mor, String productSpecVersion) {
      // The version is the only field set on the product spec sent to the manager; a null version
      // is logged and gives null.
      if (productSpecVersion != null) {
         ServiceContent serviceContent = new ServiceContent(mor.getServerGuid());
         DistributedVirtualSwitchManager dvsManager = serviceContent
               .getDvsManager();
         if (dvsManager != null) {
            ProductSpec productSpec = new ProductSpec();
            productSpec.version = productSpecVersion;
            return dvsManager.querySupportedNetworkOffloadSpec(productSpec);
         } else {
            _logger
                  .error("DistributedVirtualSwitchManager is required to retrieve "
                        + "the DVS supported ProductSpec");
            return null;
         }
      } else {
         _logger.error("ProductSpec is required to retrieve the supported "
               + "network offload specs");
         return null;
      }
   }

   @type(value = "Folder,Datacenter")
   public String[] getUniqueNewDvsName(ManagedObjectReference mor) throws Exception {
      try{
         // The new name is computed from the existing switch names and the localized default name,
         // joined with a space.
         ArrayList<String> existingDvsNames = DvsUtil.getAllDvsNames(_dataService, mor);
         String newUniqueDvsName = StringUtil.getIndexedString(existingDvsNames,
               Util.getLocalizedString("dvs.defaultName"), " ");

         // The new name goes first, followed by every existing name, so index 0 is always the
         // proposal when the call succeeds.
         existingDvsNames.add(0, newUniqueDvsName);

         String[] uniqueDvsNames = new String[existingDvsNames.size()];
         uniqueDvsNames = existingDvsNames.toArray(uniqueDvsNames);

         return uniqueDvsNames;
      } catch (Exception ex) {
         _logger.error(ex.getMessage());
         return new String[0];
      }
   }

   @type(value = "Folder,Datacenter")
   public String getNewUniqueDvsName(ManagedObjectReference mor) throws Exception {
      // Takes only element 0 of the array built above.
      String[] dvsNames = getUniqueNewDvsName(mor);
      if (!ArrayUtils.isEmpty(dvsNames)) {
         return dvsNames[0];
      }
      return null;
   }

   @type(value = "Folder,Datacenter,VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public String getNewUniquePortGroupName(ManagedObjectReference mor) throws Exception{
      try {
         ManagedObjectReference containerFolderMor = null;
         // Chooses the folder to search: a switch's parent, a datacenter's network folder, or the
         // folder itself.
         if (ManagedObjectUtil.isOfType(mor, VmwareDistributedVirtualSwitch.class) ||
               ManagedObjectUtil.isOfType(mor, DistributedVirtualSwitch.class)) {
            containerFolderMor = (ManagedObjectReference) QueryUtil
                  .getProperty (_dataService, mor, PROPERTY_PARENT);
         } else if (ManagedObjectUtil.isOfType(mor, Datacenter.class)) {
            containerFolderMor = (ManagedObjectReference) QueryUtil
                  .getProperty (_dataService, mor, PROPERTY_DC_NETWORK_FOLDER);
         } else if (ManagedObjectUtil.isOfType(mor, Folder.class)) {
            containerFolderMor = mor;
         } else {
            // Any other type is rejected; the catch below turns this into the localized default
            // name.
            throw new IllegalArgumentException("Unexpected MOR type.");
         }

         // Names are checked under the vCenter folder of the datacenter that owns the chosen
         // folder.
         ManagedObjectReference vcFolderMor = DvsUtil.getVCFolderMorForDc(
               _dataService, DvsUtil.getDatacenterMor(_dataService, containerFolderMor));
         String defaultName = Util.getLocalizedString("dvPortGroup.defaultName");
         String newUniqueName = defaultName;
         Boolean nameExists = DvsUtil.getPortGroupNameExists(
               _dataService, vcFolderMor, defaultName, false, true);
         // An indexed name is computed only when the plain default is already taken; otherwise the
         // default is returned as is.
         if (nameExists) {
            newUniqueName = StringUtil.getIndexedString(
                  DvsUtil.getPortGroupNames(
                        _dataService, vcFolderMor, defaultName, false, true), defaultName, " ");
         }

         return newUniqueName;
      } catch (Exception ex) {
         _logger.error(ex.getMessage());
         return Util.getLocalizedString("dvPortGroup.defaultName");
      }
   }

   @type(value = "Datacenter,Folder,VmwareDistributedVirtualSwitch,"
         + "DistributedVirtualSwitch")
   public Boolean getDvsNameExists(
         final ManagedObjectReference originObjectRef, final String name) throws Exception {
      // Delegates to DvsUtil with the origin object as given.
      return DvsUtil.getDvsNameExists(_dataService, originObjectRef, name);
   }

   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,"
         + "DistributedVirtualPortgroup,Datacenter,Folder")
   public Boolean getPortGroupNameExists(
         final ManagedObjectReference originObjectRef, final String name) throws Exception {
      // Delegates to DvsUtil; the two flags differ from those used for default port group naming
      // above.
      return DvsUtil.getPortGroupNameExists(_dataService, originObjectRef, name, true, false);
   }

   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public ProductSpec[] getSupportedSwitchSpec(ManagedObjectReference dvsRef) {
      // Same query as getSupportedProductSpec, but resolved from a switch reference and with no
      // error log when the manager is missing.
      ServiceContent serviceContent = new ServiceContent(dvsRef.getServerGuid());
      DistributedVirtualSwitchManager dvsManager = serviceContent.getDvsManager();
      if (dvsManager != null) {
         return dvsManager.querySupportedSwitchSpec(true);
      }
      return null;
   }

   @type(value = "Datacenter")
   public DisconnectedVmVnicsSpec[] getDisconnectedVms(ManagedObjectReference dcRef)
         throws Exception {
      // Three steps in order: per-VM cards and networks, keys for the distinct networks, then the
      // VMs with at least one card whose backing key is missing.
      Map<ManagedObjectReference, Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>>
         vmNetMap = getEthernetCardsAndNetworksPerVM(dcRef);

      Map<ManagedObjectReference, String> networkKeys =
            getNetworksKeys(extractUniqueNetworks(vmNetMap));

      return getDisconnectedVmVnicSpecs(vmNetMap, networkKeys);
   }

   private ManagedObjectReference[] extractUniqueNetworks(
         Map<ManagedObjectReference, Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>>
         vmNetMap) {
      // A set removes networks shared by several VMs, so each is queried once.
      Set<ManagedObjectReference> networkRefs = new HashSet<ManagedObjectReference>();
      for (Pair<List<VirtualEthernetCard>, ManagedObjectReference[]> mapping : vmNetMap.values()) {
         // VMs with no related networks add nothing here.
         if (mapping.second == null) {
            continue;
         }
         for (ManagedObjectReference networkRef : mapping.second) {
            networkRefs.add(networkRef);
         }
      }
      return networkRefs.toArray(new ManagedObjectReference[networkRefs.size()]);
   }

   private Map<ManagedObjectReference, Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>>
   getEthernetCardsAndNetworksPerVM(ManagedObjectReference dcRef) throws Exception {

      QuerySpec query = getRelatedVmsQuerySpec(dcRef);
      ResultSet resultSet = QueryUtil.getData(_dataService, query);

      // No VMs under the datacenter gives an empty map, so the later steps return no results.
      if (resultSet == null || resultSet.items == null || resultSet.items.length == 0) {
         return Collections.emptyMap();
      }

      Map<ManagedObjectReference,
         Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>> vmNetMap =
         new HashMap<ManagedObjectReference,
         Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>>();

      for (ResultItem item : resultSet.items) {

         // Items without a reference or without properties are logged and skipped.
         if (item == null || item.resourceObject == null || item.properties == null
               || item.properties.length == 0) {
            _logger.warn("Invalid ResultItem retrieved for disconnected VMs.");
            continue;
         }

         FaultToleranceConfigInfo ftConfigInfo = (FaultToleranceConfigInfo) Util
               .getPropertyValue(item, FT_INFO_PROPERTY);
         // A role of 1 is kept; any higher role value is skipped.
         if (ftConfigInfo != null && ftConfigInfo.role > 1) {
            // Skip secondaries to avoid showing them in the list twice. One for
            // the disconnected state on the primary, and a second one for the
            // same state on the secondary.
            continue;
         }

         VirtualDevice[] devices = (VirtualDevice[]) Util.getPropertyValue(item,
               HARDWARE_DEVICE_PROPERTY);
         // VMs with no devices, or with no ethernet cards among them, are left out of the map.
         if (devices == null || devices.length == 0) {
            continue;
         }

         List<VirtualEthernetCard> ethernetCards = new ArrayList<VirtualEthernetCard>();
         for (VirtualDevice virtualDevice : devices) {
            if (virtualDevice instanceof VirtualEthernetCard) {
               ethernetCards.add((VirtualEthernetCard) virtualDevice);
            }
         }
         if (ethernetCards.size() == 0) {
            continue;
         }

         // May be null; later steps treat a null network array as no networks.
         ManagedObjectReference[] relnet = (ManagedObjectReference[]) Util.getPropertyValue(item,
               NETWORK_PROPERTY);

         vmNetMap.put((ManagedObjectReference) item.resourceObject,
               new Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>(ethernetCards, relnet));
      }
      return vmNetMap;
   }

   private Map<ManagedObjectReference, String> getNetworksKeys(
         ManagedObjectReference[] networkReferences) throws Exception {
      // One query fetches all three key sources for every network; each network type reads only
      // the fields it needs.
      QuerySpec networksQuerySpec =
            QueryUtil.buildQuerySpec(networkReferences, new String[] {
               DVPG_KEY_PROPERTY,
               OPAQUE_NETWORK_ID_PROPERTY,
               OPAQUE_NETWORK_TYPE_PROPERTY });

      ResultSet networksResultSet = QueryUtil.getData(_dataService, networksQuerySpec);

      // When nothing comes back the map is empty, so every network- or portgroup-backed card with
      // a set target is reported as disconnected.
      if (networksResultSet == null || networksResultSet.items == null
            || networksResultSet.items.length == 0) {
         _logger.error("Unable to retrieve networks for disconnected VMs.");
         return Collections.emptyMap();
      }

      Map<ManagedObjectReference, String> networkKeys =
            new HashMap<ManagedObjectReference, String>();
      for (ResultItem netItem : networksResultSet.items) {
         if (!(netItem.resourceObject instanceof ManagedObjectReference)) {
            _logger.error("Unsupported network reference: " + netItem.resourceObject);
            continue;
         }

         ManagedObjectReference network = (ManagedObjectReference) netItem.resourceObject;
         // The key depends on the network type: a portgroup uses its key property, an opaque
         // network uses "type/id", and a plain network uses its reference value.
         if (DistributedVirtualPortgroup.class.getSimpleName().equals(network.getType())) {
            networkKeys.put(network,
                  (String) Util.getPropertyValue(netItem, DVPG_KEY_PROPERTY));
         } else if (OpaqueNetwork.class.getSimpleName().equals(network.getType())) {
            // Fails with IllegalArgumentException if the opaque id or type is empty.
            networkKeys.put(network,
                  getOpaqueNetworkKey((String) Util.getPropertyValue(netItem,
                        OPAQUE_NETWORK_ID_PROPERTY), (String) Util.getPropertyValue(
                        netItem, OPAQUE_NETWORK_TYPE_PROPERTY)));
         } else if (Network.class.getSimpleName().equals(network.getType())) {
            // The reference value is stored because NetworkBackingInfo validation compares against
            // network.getValue().
            networkKeys.put(network, network.getValue());
         } else {
            _logger.error("Unsupported network type: " + network.getType());
         }
      }
      return networkKeys;
   }

   private DisconnectedVmVnicsSpec[] getDisconnectedVmVnicSpecs(
         Map<ManagedObjectReference, Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>>
         vmNetMap, Map<ManagedObjectReference, String> networkKeys) {

      ArrayList<DisconnectedVmVnicsSpec> result =
            new ArrayList<DisconnectedVmVnicsSpec>();

      for (ManagedObjectReference vmRef : vmNetMap.keySet()) {
         Set<String> currentNetworkKeys = new HashSet<String>();

         Pair<List<VirtualEthernetCard>, ManagedObjectReference[]> vmInfo = vmNetMap.get(vmRef);
         // A network missing from networkKeys adds a null entry, which no backing key can match.
         if (vmInfo.second != null) {
            for (ManagedObjectReference netRef : vmInfo.second) {
               currentNetworkKeys.add(networkKeys.get(netRef));
            }
         }

         List<VirtualEthernetCard> cardsWithInvalidBacking = new ArrayList<VirtualEthernetCard>();
         for (VirtualEthernetCard card : vmInfo.first) {
            // Cards are validated against this VM's own networks only, not against all networks in
            // the datacenter.
            if (!isEthernetCardBackingValid (card, currentNetworkKeys)) {
               cardsWithInvalidBacking.add(card);
            }
         }

         // Only VMs with at least one invalid card are returned, each with just those cards.
         if (cardsWithInvalidBacking.size() > 0) {
            DisconnectedVmVnicsSpec disconnectedVmVnicsSpec =
                  new DisconnectedVmVnicsSpec();
            disconnectedVmVnicsSpec.vmRef = vmRef;
            disconnectedVmVnicsSpec.vnics =
                  cardsWithInvalidBacking.toArray(
                        new VirtualEthernetCard[cardsWithInvalidBacking.size()]);

            result.add(disconnectedVmVnicsSpec);
         }
      }

      return result.toArray(new DisconnectedVmVnicsSpec[result.size()]);
   }

   @type("DistributedVirtualSwitch,VmwareDistributedVirtualSwitch")
   public ManagedObjectReference[] getNetworkResourcePoolVms(
         final ManagedObjectReference dvsRef, final String poolKey) throws Exception {
      // A null pool key gives null without any query.
      if (poolKey == null) {
         return null;
      }
      // Process the dvPortgroups that do not allow overriding the resource pool.

      Constraint relationalConstraint = QueryUtil.createConstraintForRelationship(
            dvsRef, PORTGROUP_PROPERTY, DistributedVirtualPortgroup.class.getSimpleName());

      // Matches portgroups of this switch whose default pool key equals poolKey and which do not
      // allow per-port override; all VMs on them are counted.
      Constraint nrpConstraint = QueryUtil.createPropertyConstraint(DistributedVirtualPortgroup.class
            .getSimpleName(), DVPG_NRP_KEY, Comparator.EQUALS, poolKey);
      Constraint nrpNoOverrideConstraint = QueryUtil.createPropertyConstraint(
            DistributedVirtualPortgroup.class.getSimpleName(),
            DVPG_NRP_OVERRIDE_ALLOWED, Comparator.EQUALS, false);
      Constraint constraint = QueryUtil.combineIntoSingleConstraint(new Constraint[] {
            relationalConstraint, nrpConstraint, nrpNoOverrideConstraint }, Conjoiner.AND);
      QuerySpec query = QueryUtil.buildQuerySpec(constraint,
            new String[] { DVPG_VM });
      // This first query is not guarded, so its exceptions reach the caller; errors reported in
      // the result set are only logged.
      ResultSet resultSet = QueryUtil.getData(_dataService, query);

      HashSet<ManagedObjectReference> vmSet = new HashSet<ManagedObjectReference>();
      if (resultSet.error != null) {
         _logger.error(resultSet.error);
      }
      if (resultSet.items != null && resultSet.items.length > 0) {
         for (ResultItem item : resultSet.items) {
            PropertyValue vmProp = ResultUtil.getPropertyValue(item, DVPG_VM);
            if (vmProp != null && vmProp.value != null) {
               vmSet.addAll(Arrays.asList((ManagedObjectReference[])vmProp.value));
            }
         }
      }

      // Process the dvPortgroups that allow overriding the resource pool.

      HashSet<String> portgroupKeys = new HashSet<String>();
      // Portgroups that allow override are collected by key only; their ports are checked one by
      // one below, since each port may use a different pool.
      try {
         PropertyConstraint nrpOverrideConstraint = QueryUtil.createPropertyConstraint(
               DistributedVirtualPortgroup.class.getSimpleName(),
               DVPG_NRP_OVERRIDE_ALLOWED, Comparator.EQUALS, true);
         constraint = QueryUtil.combineIntoSingleConstraint(
               new Constraint[] { relationalConstraint, nrpOverrideConstraint },
               Conjoiner.AND);
         query = QueryUtil.buildQuerySpec(constraint, new String[] { DVPG_CONFIG_KEY });
         resultSet = QueryUtil.getData(_dataService, query);
         if (resultSet.error != null) {
            _logger.error(resultSet.error);
         }
         if (resultSet.items != null && resultSet.items.length > 0) {
            for (ResultItem item : resultSet.items) {
               PropertyValue prop = ResultUtil.getPropertyValue(item, DVPG_CONFIG_KEY);
               if (prop != null && prop.value != null) {
                  portgroupKeys.add((String) prop.value);
               }
            }
         }
      } catch (Exception error) {
         _logger.error(error);
      }

      // Fetch the VMs connected to ports of these dvPortgroups whose port
      // resource pool matches the given pool key.
      if (portgroupKeys.size() > 0) {
         // Only connected ports of those portgroups are fetched, then filtered by pool key.
         PortCriteria criteria = new PortCriteria();
         criteria.connected = true;
         criteria.portgroupKey = portgroupKeys.toArray(new String[portgroupKeys.size()]);
         ManagedObjectReference[] vms = fetchResourcePoolVmsFromDvs(dvsRef, criteria, poolKey);
         // The set merges VMs found through several portgroups. Example: fixed portgroup A on pool
         // p with v1 and v2, override portgroup B with v2 on p and v3 on another pool, gives {v1,
         // v2}.
         vmSet.addAll(Arrays.asList(vms));
      }

      // Process the standalone ports if any exist.

      try {
         // Failures here, including a missing count, are logged and skipped, keeping the VMs found
         // so far.
         int numStandalonePorts = (Integer) QueryUtil.getProperty(_dataService,
               dvsRef, NUM_STANDALONE_PORTS_PROPERTY);
         if (numStandalonePorts > 0) {
            // Connected ports outside of any dvPortgroup.
            PortCriteria criteria = new PortCriteria();
            criteria.connected = true;
            // Setting inside to false selects ports that belong to no portgroup.
            criteria.inside = false;
            ManagedObjectReference[] vms = fetchResourcePoolVmsFromDvs(dvsRef, criteria, poolKey);
            vmSet.addAll(Arrays.asList(vms));
         }
      } catch (Exception error) {
         _logger.error(error);
      }

      return vmSet.toArray(new ManagedObjectReference[vmSet.size()]);
   }

   private QuerySpec getRelatedVmsQuerySpec(ManagedObjectReference dcRef) {
      // Targets datacenter VMs whose host is connected and which are not templates; all three
      // constraints are joined with AND.
      Constraint vmConstraint = QueryUtil.createConstraintForRelationship(dcRef, "vm",
            VirtualMachine.class.getSimpleName());
      RelationalConstraint connectedHostConstraint =
            QueryUtil.createRelationalConstraint("host",
                  QueryUtil.createPropertyConstraint(HostSystem.class.getSimpleName(), "connectionState",
                        Comparator.EQUALS, HostSystem.ConnectionState.connected.name()), false,
            VirtualMachine.class.getSimpleName());
      PropertyConstraint nonTemplateVmConstraint = QueryUtil.createPropertyConstraint(
            VirtualMachine.class.getSimpleName(), "summary.config.template",
            Comparator.EQUALS, false);
      Constraint constraint = QueryUtil.combineIntoSingleConstraint(new Constraint[] { vmConstraint,
            connectedHostConstraint, nonTemplateVmConstraint }, Conjoiner.AND);
      // Sets the target type on the combined constraint so results are VirtualMachine objects.
      constraint.targetType = VirtualMachine.class.getSimpleName();
      QuerySpec query = QueryUtil.buildQuerySpec(constraint,
            new String[] { HARDWARE_DEVICE_PROPERTY, NETWORK_PROPERTY,
            FT_INFO_PROPERTY });
      return query;
   }

   private boolean isEthernetCardBackingValid(VirtualEthernetCard vnic,
         Set<String> networkKeys) {
      // A card with no backing, or with no key set, is treated as valid.
      if (vnic.backing == null || networkKeys == null) {
         return true;
      }

      if (vnic.backing instanceof NetworkBackingInfo) {
         NetworkBackingInfo backingInfo = (NetworkBackingInfo) vnic.backing;
         // A standard network backing is invalid only when it names a network whose reference
         // value is not among the VM's keys.
         if (backingInfo.network != null &&
               !networkKeys.contains(backingInfo.network.getValue())) {
            _logger.error("Assigned network could not be found!");
            return false;
         }
      } else if (vnic.backing instanceof DistributedVirtualPortBackingInfo) {
         DistributedVirtualPortBackingInfo portBacking =
               (DistributedVirtualPortBackingInfo) vnic.backing;
         // A port backing without a port counts as valid.
         if (portBacking.port != null) {
            // With no portgroup key the card is invalid only if the port key is also empty; a port
            // key alone still counts as connected.
            if (StringUtils.isEmpty(portBacking.port.portgroupKey)) {
               // Invalid port key is equivalent to a missing DVPG.
               if (StringUtils.isEmpty(portBacking.port.portKey)) {
                  return false;
               }
            } else {
               if (!networkKeys.contains(portBacking.port.portgroupKey)) {
                  return false;
               }
            }
         }
      } else if (vnic.backing instanceof OpaqueNetworkBackingInfo) {
         OpaqueNetworkBackingInfo opaquebi = (OpaqueNetworkBackingInfo) vnic.backing;
         // Empty id or type is invalid; checking it first also keeps getOpaqueNetworkKey from
         // throwing.
         if (StringUtils.isEmpty(opaquebi.opaqueNetworkId)
               || StringUtils.isEmpty(opaquebi.opaqueNetworkType)) {
            return false;
         } else {
            if (!networkKeys.contains(getOpaqueNetworkKey(opaquebi))) {
               return false;
            }
         }
      } else if (vnic.backing instanceof LegacyNetworkBackingInfo) {
         // A vnic with legacy backing is treated as disconnected.
         return false;
      } else {
         // Any other backing type is logged but still counts as valid.
         _logger.error("Invalid device backing!");
      }

      return true;
   }

   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public IpPool[] getIpPools(ManagedObjectReference dvsRef) throws Exception {
      // The IP pools are queried for the switch's datacenter, on the vCenter that owns that
      // datacenter.
      ManagedObjectReference dcRef = (ManagedObjectReference) QueryUtil.getProperty(_dataService,
            dvsRef, PROPERTY_DVS_DC);
      String serviceGuid = dcRef.getServerGuid();
      VcService vcService = VimSessionUtil.getService(serviceGuid);
      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      ManagedObjectReference managerRef = content.getIpPoolManager();
      IpPoolManager manager = (IpPoolManager) ManagedObjectUtil.getManagedObject(managerRef);
      IpPool[] pools = manager.queryIpPools(dcRef);
      // A null pool array is returned as is; otherwise names are unescaped in place before
      // returning.
      if (pools != null) {
         unescapeSpecialChars(pools);
      }
      return pools;
   }

   @type("VirtualMachine")
   public VirtualEthernetCardOption[] getVmEthernetCardOption(final ManagedObjectReference vmRef) throws Exception {
      // Reads the VM's environment browser and asks it for config options with a null spec.
      ManagedObjectReference envBrowserRef = (ManagedObjectReference) QueryUtil.getProperty(
            _dataService, vmRef, "environmentBrowser");
      EnvironmentBrowser envBrowser = (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(envBrowserRef);
      ConfigOption configOption = envBrowser.queryConfigOptionEx(null);
      List<VirtualEthernetCardOption> ethernetCardOptionList = new ArrayList<VirtualEthernetCardOption>();
      // Any missing level in the option tree leaves the list empty, giving an empty array instead
      // of null.
      if (configOption != null &&
            configOption.hardwareOptions != null &&
            configOption.hardwareOptions.virtualDeviceOption != null) {
         for (VirtualDeviceOption deviceOption : configOption.hardwareOptions.virtualDeviceOption) {
            if (deviceOption instanceof VirtualEthernetCardOption) {
               ethernetCardOptionList.add((VirtualEthernetCardOption) deviceOption);
            }
         }
      }
      return ethernetCardOptionList.toArray(new VirtualEthernetCardOption[0]);
   }

   /**
    * Overwrites each pool's name in place; the array must be non-null, which getIpPools checks.
    */
   private void unescapeSpecialChars(IpPool[] pools) {
      for (IpPool pool : pools) {
         pool.name = MixedUtil.unescapeVimEntityNameSpecialChars(pool.name);
      }
   }

   private ManagedObjectReference[] fetchResourcePoolVmsFromDvs(
         ManagedObjectReference dvs, PortCriteria criteria, String poolKey) {
      // Port query on this switch limited by the given criteria, fetching only each port's
      // connected entity and pool key.
      QuerySpec querySpec = new DistributedVirtualPortQuerySpecBuilder()
            .queryName("fetch-ports-for-network-resource-pool").dvs(dvs)
            .filterCriteria(criteria)
            .propertyNames(DVPORT_CONNECTED_ENTITY, DVPORT_NRP).build();
      ResultSet resultSet = null;
      // A query exception, an error in the result, or no ports all give an empty array, so callers
      // can merge the result without null checks.
      try {
         resultSet = QueryUtil.getData(_dataService, querySpec);
      } catch (Exception error) {
         _logger.error(error);
         return new ManagedObjectReference[0];
      }
      if (resultSet.error != null) {
         _logger.error(resultSet.error);
         return new ManagedObjectReference[0];
      }
      if (resultSet.items == null || resultSet.items.length == 0) {
         _logger.info("No ports retrieved with resource poolkey: " + poolKey);
         return new ManagedObjectReference[0];
      }
      HashSet<ManagedObjectReference> vmSet = new HashSet<ManagedObjectReference>();
      for (ResultItem item : resultSet.items) {
         PropertyValue prop = ResultUtil.getPropertyValue(item, DVPORT_CONNECTED_ENTITY);
         ManagedObjectReference connectedEntity = prop != null ? (ManagedObjectReference) prop.value
               : null;
         prop = ResultUtil.getPropertyValue(item, DVPORT_NRP);
         String portPoolKey = prop != null ? (String) prop.value : null;
         // Only VM entities are kept; Objects.equals lets a null port pool key match only a null
         // poolKey.
         if (connectedEntity != null
               && ManagedObjectUtil.isOfType(connectedEntity, VirtualMachine.class)
               && Objects.equals(portPoolKey, poolKey)) {
            vmSet.add(connectedEntity);
         }
      }
      return vmSet.toArray(new ManagedObjectReference[vmSet.size()]);
   }

   /**
    * Creates a key for opaque network from {@code opaqueNetworkId} and
    * {@code opaqueNetworkType} values.
    *
    * @param opaqueNetworkId not {@code null} or empty
    * @param opaqueNetworkType not {@code null} or empty
    * @return the key in the form {@code type/id}
    */
   private static String getOpaqueNetworkKey(String opaqueNetworkId, String opaqueNetworkType) {
      // Empty input throws instead of building a partial key such as "/id".
      if (StringUtils.isEmpty(opaqueNetworkId) || StringUtils.isEmpty(opaqueNetworkType)) {
         throw new IllegalArgumentException("Empty opaque network id/type detected.");
      }
      // The capacity fits exactly: a 3-character type and a 2-character id give capacity 6, as in
      // "abc/12".
      return new StringBuilder(opaqueNetworkType.length() + opaqueNetworkId.length() + 1)
            .append(opaqueNetworkType)
            .append(OPAQUE_NETWORK_KEY_DELIMITER)
            .append(opaqueNetworkId)
            .toString();
   }

   /**
    * @see #getOpaqueNetworkKey(String, String)
    */
   private static String getOpaqueNetworkKey(OpaqueNetworkBackingInfo info) {
      // Throws IllegalArgumentException if either backing field is empty;
      // isEthernetCardBackingValid checks both before calling.
      return getOpaqueNetworkKey(info.opaqueNetworkId, info.opaqueNetworkType);
   }

}
