/*
 * Supplies derived properties about distributed virtual switches, their ports, port groups and
 * member hosts, and about datacenters, folders, hosts and virtual machines, to the data-service
 * query layer. Each public getter carries a @type annotation listing the object types it answers
 * for; it takes a managed object reference and sometimes extra arguments. Some getters call
 * vSphere managed objects directly: switch port fetches, switch manager compatibility checks, the
 * IP pool manager and the environment browser. Others build QuerySpecs and run them through the
 * injected DataService, which is the only instance state and is shared by every method, so calls
 * need no fixed order. The disconnected-VM path gathers cards and networks per VM, maps each
 * network to a comparable key, then flags cards whose backing key is absent.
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
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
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
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCardOption;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.compatibility.DvsCompatibilityChecker;
import com.vmware.vsphere.client.dvs.info.DvsHostCompatibilityInfo;
import com.vmware.vsphere.client.dvs.info.DvsHostMemberInfo;
import com.vmware.vsphere.client.dvs.ports.DistributedVirtualPortQuerySpecBuilder;
import com.vmware.vsphere.client.dvs.specs.DisconnectedVmVnicsSpec;
import com.vmware.vsphere.client.modules.api.network.ProxySwitchSpec;
import com.vmware.vsphere.client.network.HealthCheckRuntimeInfo;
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
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DvsPropertyProvider implements PropertyProviderBean {

   private static final String OPAQUE_NETWORK_TYPE_PROPERTY =
         "summary[@type='OpaqueNetworkSummary'].opaqueNetworkType";

   private static final String OPAQUE_NETWORK_ID_PROPERTY =
         "summary[@type='OpaqueNetworkSummary'].opaqueNetworkId";

   /**
    * Joins an opaque network's type and id as "type/id". The network side and the card side both
    * build the key with getOpaqueNetworkKey, so the two strings can be compared directly.
    */
   private static final char OPAQUE_NETWORK_KEY_DELIMITER = '/';

   /**
    * Requested for every network in getNetworksKeys, but read back only for
    * DistributedVirtualPortgroup results.
    */
   private static final String DVPG_KEY_PROPERTY = "key";

   private static Log _logger = LogFactory.getLog(DvsPropertyProvider.class);

   /**
    * Requested per VM by getRelatedVmsQuerySpec and read back in getEthernetCardsAndNetworksPerVM,
    * together with the fault tolerance info and the VM's network list.
    */
   private static final String HARDWARE_DEVICE_PROPERTY = "config.hardware.device";
   private static final String FT_INFO_PROPERTY = "summary.config.ftInfo";

   /**
    * Read as an Integer in getNetworkResourcePoolVms to decide whether standalone ports must be
    * searched at all.
    */
   private static final String NUM_STANDALONE_PORTS_PROPERTY =
         "config.numStandalonePorts";

   /**
    * Read per VM as an array of network references. It may be null, and later steps skip a null
    * array.
    */
   private static final String NETWORK_PROPERTY = "allNetwork";
   private static final String PORTGROUP_PROPERTY = "portgroup";

   private static final String PROPERTY_PARENT = "parent";
   private static final String PROPERTY_DC_NETWORK_FOLDER = "networkFolder";
   private static final String PROPERTY_DVS_DC = "dc";
   private static final String DVPG_CONFIG_KEY = "config.key";
   /**
    * Compared for equality with the requested pool key, to find port groups whose default port
    * config uses that pool.
    */
   private static final String DVPG_NRP_KEY =
         "config.defaultPortConfig.networkResourcePoolKey.value";
   private static final String DVPG_VM = "vm";
   private static final String DVPG_NRP_OVERRIDE_ALLOWED =
         "config.policy.networkResourcePoolOverrideAllowed";
   private static final String DVPORT_CONNECTED_ENTITY = "connectedEntityReference";
   private static final String DVPORT_NRP = "networkResourcePoolKey";

   /**
    * Shared by every query in this class and set once in the constructor.
    */
   private DataService _dataService;

   public DvsPropertyProvider(DataService dataService) {
      this._dataService = dataService;
   }

   /**
    * Counts free ports by asking the switch only for keys of ports that are neither connected nor
    * uplinks. A null key array counts as 0; for example, 10 returned keys give 10.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   @Deprecated
   public int getAvailablePorts(ManagedObjectReference dvsRef) throws Exception {
      DistributedVirtualSwitch dvs =
            (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);
      PortCriteria pc = new PortCriteria();
      pc.connected = false;
      pc.uplinkPort = false;
      String[] availablePortKeys = dvs.fetchPortKeys(pc);
      if (availablePortKeys == null) {
         return 0;
      }
      return availablePortKeys.length;
   }

   @type("VmwareDistributedVirtualSwitch")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] getPvlanConfig(ManagedObjectReference dvsRef) throws Exception {
      return DvsUtil.getPvlanConfig(_dataService, dvsRef);
   }

   /**
    * Converts each key with toString before the fetch, so a null element throws
    * NullPointerException. Any non-String key is accepted in its string form.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DistributedVirtualPort[] getPortsByKey(ManagedObjectReference dvsRef,
         Object[] portKeys) throws Exception {
      DistributedVirtualSwitch dvs =
            (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);

      PortCriteria criteria = new PortCriteria();
      criteria.portKey = new String[portKeys.length];
      for (int i = 0; i < portKeys.length; i++) {
         criteria.portKey[i] = portKeys[i].toString();
      }

      return dvs.fetchPorts(criteria);
   }

   /**
    * A null criteria is replaced by a fresh PortCriteria with no fields set, so the switch
    * receives an unrestricted criteria object.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DistributedVirtualPort[] getPorts(ManagedObjectReference dvsRef,
         PortCriteria portCriteria) throws Exception {
      if (portCriteria == null) {
         portCriteria = new PortCriteria();
      }

      DistributedVirtualSwitch dvs =
            (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);
      return dvs.fetchPorts(portCriteria);
   }

   /**
    * Three switch calls in sequence: narrow the requested keys to connected ports, refresh the
    * state of those ports, then fetch them with the same criteria.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DistributedVirtualPort[] getRefreshedPorts(ManagedObjectReference dvsRef,
         Object[] portKeys) throws Exception {
      DistributedVirtualSwitch dvs =
            (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);

      // Copying into String[] throws ArrayStoreException if any element is not a String, unlike
      // getPortsByKey, which calls toString.
      String[] keys =
            Arrays.copyOf(portKeys, portKeys.length, String[].class);

      PortCriteria pc = new PortCriteria();
      pc.connected = true;
      pc.portKey = keys;
      // keys is replaced by the connected subset. A null answer means none of the requested ports
      // is connected, and an empty array is returned without refreshing.
      keys = dvs.fetchPortKeys(pc);
      if (keys == null) {
         return new DistributedVirtualPort[0];
      }

      // A bulk fault from some hosts is logged and swallowed, so the ports are still fetched and
      // returned with whatever state the switch holds.
      try {
         dvs.refreshPortState(keys);
      } catch (DvsOperationBulkFault bulkFault) {
         _logger.info("Refreshing port state failed for some hosts", bulkFault);
      }

      // pc still has connected set to true, so the final fetch uses the same filter over the
      // already narrowed keys.
      pc.portKey = keys;
      return dvs.fetchPorts(pc);
   }

   /**
    * Keeps only hosts whose compatibility error array is non-empty. Returns null, not an empty
    * array, both when the full list is null and when no host has errors.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsHostCompatibilityInfo[] getDvsIncompatHostCompatibilityInfo(
         ManagedObjectReference dvsRef) throws Exception {
      assert (dvsRef != null);

      DvsHostCompatibilityInfo[] hostCompatInfos =
            this.getDvsHostCompatibilityInfo(dvsRef);

      if (hostCompatInfos != null) {
         ArrayList<DvsHostCompatibilityInfo> hostIncompatList =
               new ArrayList<DvsHostCompatibilityInfo>();

         for (DvsHostCompatibilityInfo hostCompatInfo : hostCompatInfos) {
            if (hostCompatInfo.compatibilityError != null
                  && hostCompatInfo.compatibilityError.length > 0) {
               hostIncompatList.add(hostCompatInfo);
            }
         }

         if (!hostIncompatList.isEmpty()) {
            DvsHostCompatibilityInfo[] hostIncompatInfos =
                  new DvsHostCompatibilityInfo[hostIncompatList.size()];
            hostIncompatList.toArray(hostIncompatInfos);

            return hostIncompatInfos;
         }
      }
      return null;
   }

   /**
    * Asks the switch manager which hosts under the switch's datacenter, searched recursively, can
    * run the switch's current product version. Each result becomes a DvsHostCompatibilityInfo
    * keyed by host, with its faults flattened to strings, then host names are loaded in one
    * property query. Returns null if the manager returns null.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsHostCompatibilityInfo[] getDvsHostCompatibilityInfo(
         ManagedObjectReference dvsRef) throws Exception {
      assert (dvsRef != null);

      VcService service = VimSessionUtil.getService(dvsRef.getServerGuid());
      DistributedVirtualSwitchManager manager =
            (DistributedVirtualSwitchManager) ManagedObjectUtil.getManagedObject(service
                  .getServiceInstanceContent().dvSwitchManager);

      DistributedVirtualSwitchManager.HostContainer hostContainer =
            new DistributedVirtualSwitchManager.HostContainer();

      // The datacenter comes from the switch's "dc" property. The same container is passed both as
      // the search scope and inside the inclusive filter.
      hostContainer.container =
            (ManagedObjectReference) QueryUtil.getProperty(this._dataService, dvsRef,
                  PROPERTY_DVS_DC);
      hostContainer.recursive = true;

      DistributedVirtualSwitchManager.HostContainerFilter filterSpec =
            new DistributedVirtualSwitchManager.HostContainerFilter();

      filterSpec.hostContainer = hostContainer;
      filterSpec.inclusive = true;

      DistributedVirtualSwitchManager.HostDvsFilterSpec[] hostDvsFilterSpec =
            new DistributedVirtualSwitchManager.HostDvsFilterSpec[] {filterSpec};

      DistributedVirtualSwitchManager.DvsProductSpec productSpec =
            new DistributedVirtualSwitchManager.DvsProductSpec();
      // The product spec is the switch's own config.productInfo, so this checks hosts against the
      // version the switch already runs.
      productSpec.newSwitchProductSpec =
            (ProductSpec) QueryUtil.getProperty(this._dataService, dvsRef,
                  "config.productInfo");

      DistributedVirtualSwitchManager.CompatibilityResult[] compatResults =
            manager.checkCompatibility(hostContainer, productSpec, hostDvsFilterSpec);

      if (compatResults != null) {
         // The capacity of twice the result count avoids rehashing. If a host appears twice, the
         // later result replaces the earlier one.
         HashMap<ManagedObjectReference, DvsHostCompatibilityInfo> compatInfoMap =
               new HashMap<ManagedObjectReference, DvsHostCompatibilityInfo>(
                     compatResults.length * 2);

         for (DistributedVirtualSwitchManager.CompatibilityResult compatResult : compatResults) {
            DvsHostCompatibilityInfo compatInfo = new DvsHostCompatibilityInfo();
            compatInfo.hostRef = compatResult.host;

            if (compatResult.error != null) {
               // The array is sized to all errors, but only RuntimeFault entries fill a slot and
               // advance i. Other exceptions therefore leave trailing nulls; for example, [fault,
               // other, fault] gives [msg, msg, null].
               String[] compatErrors = new String[compatResult.error.length];

               int i = 0;
               for (Exception ex : compatResult.error) {
                  if (ex instanceof RuntimeFault) {
                     RuntimeFault rf = (RuntimeFault) ex;
                     LocalizableMessage[] messages = rf.getFaultMessage();
                     if (messages == null) {
                        messages = new LocalizableMessage[0];
                     }
                     String resultMessage = null;
                     // Non-empty messages are joined with newlines, and null or empty ones are
                     // skipped. Messages "A", "", "B" give "A\nB". If none qualify, the slot stays
                     // null.
                     for (LocalizableMessage lm : messages) {
                        if (lm != null && !StringUtil.isNullOrEmpty(lm.getMessage())) {
                           if (resultMessage == null) {
                              resultMessage = lm.getMessage();
                           } else {
                              resultMessage += '\n' + lm.getMessage();
                           }
                        }
                     }

                     compatErrors[i++] = resultMessage;
                  }
               }
               compatInfo.compatibilityError = compatErrors;
            }
            compatInfoMap.put(compatInfo.hostRef, compatInfo);
         }

         // Load the host names for the host references
         PropertyValue[] hostNames =
               QueryUtil.getProperty(this._dataService, compatInfoMap.keySet().toArray(),
                     "name");

         // Sized to the number of compatibility results but filled in the order of the name
         // results. Slots with no matching name result stay null, and a name whose host is not in
         // the map stores a null entry.
         DvsHostCompatibilityInfo[] compatInfos =
               new DvsHostCompatibilityInfo[compatResults.length];

         if (hostNames != null) {
            int i = 0;
            for (PropertyValue hostName : hostNames) {
               DvsHostCompatibilityInfo compatInfo =
                     compatInfoMap.get(hostName.resourceObject);
               if (compatInfo != null) {
                  compatInfo.hostName = (String) hostName.value;
               }

               compatInfos[i++] = compatInfo;
            }
         }

         DvsUtil.sortByHostName(compatInfos);

         return compatInfos;
      }
      return null;
   }

   /**
    * Returns null when the helper yields no hosts. Otherwise it loads host properties into the
    * map's values before copying them out, so the load must come before toArray.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsHostMemberInfo[] getDvsNewCompatibleHostInfo(ManagedObjectReference dvsRef)
         throws Exception {
      assert dvsRef != null;

      HashMap<ManagedObjectReference, DvsHostMemberInfo> hostMembersInfoMap =
            DvsUtil.getDvsNewCompatHosts(this._dataService, dvsRef);

      if (hostMembersInfoMap != null && hostMembersInfoMap.keySet().size() > 0) {
         DvsUtil.loadHostPropsForDvsHostMemberInfo(this._dataService, hostMembersInfoMap);

         DvsHostMemberInfo[] hostMemberInfos =
               hostMembersInfoMap.values().toArray(
                     new DvsHostMemberInfo[hostMembersInfoMap.values().size()]);
         DvsUtil.sortByHostName(hostMemberInfos);

         return hostMemberInfos;
      }

      return null;
   }

   /**
    * Same flow as getDvsNewCompatibleHostInfo but with the switch's current members. A null or
    * empty map gives null rather than an empty array.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DvsHostMemberInfo[] getDvsHostMemberInfo(ManagedObjectReference dvsRef)
         throws Exception {
      assert dvsRef != null;

      HashMap<ManagedObjectReference, DvsHostMemberInfo> hostMembersInfoMap =
            DvsUtil.getDvsHostMembers(this._dataService, dvsRef);

      if (hostMembersInfoMap != null && hostMembersInfoMap.keySet().size() > 0) {
         DvsUtil.loadHostPropsForDvsHostMemberInfo(this._dataService, hostMembersInfoMap);

         DvsHostMemberInfo[] hostMemberInfos =
               hostMembersInfoMap.values().toArray(
                     new DvsHostMemberInfo[hostMembersInfoMap.values().size()]);
         DvsUtil.sortByHostName(hostMemberInfos);

         return hostMemberInfos;
      }

      return null;
   }

   /**
    * Produces exactly one ProxySwitchSpec per uuid, in input order. If no switch manager can be
    * reached, the specs carry only the uuid, with no reference and no ghost flag.
    */
   @type("HostSystem")
   public ProxySwitchSpec[] getDvsesByUuids(ManagedObjectReference hostRef,
         Object[] uuids) throws Exception {
      assert (hostRef != null);

      DistributedVirtualSwitchManager dvsManager = null;
      VcService vcService = VimSessionUtil.getService(hostRef.getServerGuid());
      if (vcService != null) {
         ServiceInstanceContent sic = vcService.getServiceInstanceContent();
         if (sic != null) {
            dvsManager =
                  (DistributedVirtualSwitchManager) ManagedObjectUtil.getManagedObject(sic.dvSwitchManager);
         }
      }

      ArrayList<ProxySwitchSpec> result = new ArrayList<ProxySwitchSpec>();

      for (Object uuid : uuids) {
         // A non-String uuid throws ClassCastException here, before any spec is added for it.
         String uuidString = (String) uuid;

         ProxySwitchSpec proxySwitchSpec = new ProxySwitchSpec();
         proxySwitchSpec.dvsUuid = uuidString;
         // The spec is added before the lookup, so it stays in the result even when the lookup is
         // skipped or reports NotFound.
         result.add(proxySwitchSpec);
         if (dvsManager == null) {
            continue;
         }

         ManagedObjectReference mor = null;
         try {
            // Only NotFound is caught. Any other fault from the lookup ends the whole call.
            mor = dvsManager.querySwitchByUuid(uuidString);
         } catch (NotFound e) {
            // distributed switch not found - this means this uuid represents
            // a ghost proxy switch
            proxySwitchSpec.dvsRef = null;
            proxySwitchSpec.isGhostProxySwitch = true;
            continue;
         }
         proxySwitchSpec.dvsRef = mor;
      }

      return result.toArray(new ProxySwitchSpec[result.size()]);
   }

   /**
    * Unlike getDvsHostCompatibility's sibling above, this filter selects hosts by membership in
    * this switch, and the product version comes from the caller. The raw manager results are
    * returned unchanged, including null.
    */
   @SuppressWarnings("unchecked")
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public DistributedVirtualSwitchManager.CompatibilityResult[] getDvsHostCompatibility(
         ManagedObjectReference dvsRef, ProductSpec productInfo) throws Exception {
      ServiceContent serviceContent = new ServiceContent(dvsRef.getServerGuid());
      DistributedVirtualSwitchManager dvsManager = serviceContent.getDvsManager();
      DistributedVirtualSwitchManager.HostContainer hostContainer =
            new DistributedVirtualSwitchManager.HostContainer();
      hostContainer.container =
            (ManagedObjectReference) QueryUtil.getProperty(this._dataService, dvsRef,
                  PROPERTY_DVS_DC);
      hostContainer.recursive = true;

      DistributedVirtualSwitchManager.HostDvsMembershipFilter filterSpec =
            new DistributedVirtualSwitchManager.HostDvsMembershipFilter();
      filterSpec.distributedVirtualSwitch = dvsRef;
      filterSpec.inclusive = true;

      DistributedVirtualSwitchManager.DvsProductSpec productSpec =
            new DistributedVirtualSwitchManager.DvsProductSpec();
      productSpec.newSwitchProductSpec = productInfo;

      DistributedVirtualSwitchManager.HostDvsFilterSpec[] hostDvsFilterSpec =
            new DistributedVirtualSwitchManager.HostDvsFilterSpec[1];
      hostDvsFilterSpec[0] = filterSpec;

      DistributedVirtualSwitchManager.CompatibilityResult[] results =
            dvsManager.checkCompatibility(hostContainer, productSpec, hostDvsFilterSpec);

      return results;
   }

   /**
    * With no host filter it returns every member as stored. Otherwise the result has one slot per
    * distinct requested host, filled in member order. Requesting [h1, h2, h1] against members [h2,
    * h3] gives [member h2, null].
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public HostMember[] getHostMember(ManagedObjectReference dvsRef,
         Object[] hostRefArray) throws Exception {

      if (dvsRef == null) {
         return null;
      }

      HostMember[] memberArray =
            (HostMember[]) QueryUtil
                  .getProperty(this._dataService, dvsRef, "config.host");

      if (hostRefArray == null || hostRefArray.length == 0) {
         return memberArray;
      }

      Set<Object> hostSet = new HashSet<Object>();
      hostSet.addAll(Arrays.asList(hostRefArray));

      // Duplicates in the request collapse in the set, so the array length is the number of
      // distinct hosts, not the argument length.
      HostMember[] result = new HostMember[hostSet.size()];
      if (memberArray == null) {
         // When the switch has no members, the result is an array of nulls sized to the distinct
         // request, not null.
         return result;
      }

      int fetchedMembers = 0;
      for (HostMember member : memberArray) {
         // Stops once every slot is filled, so members past that point are not examined.
         if (fetchedMembers >= result.length) {
            break;
         }

         if (hostSet.contains(member.config.host)) {
            result[fetchedMembers++] = member;
         }
      }

      return result;
   }

   /**
    * Order matters: health entries are built from the members, then host runtime info and check
    * results are merged in, then hosts with no name are dropped. Only after that are uplink info,
    * stale-result removal and the summary applied to the remaining array. Returns null when the
    * switch cannot be resolved or yields no entries.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public HealthCheckRuntimeInfo[] getHostMemberRuntimeInfo(ManagedObjectReference dvsRef)
         throws Exception {
      DistributedVirtualSwitch dvs =
            (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);
      if (dvs == null) {
         return null;
      }

      HostMember[] members =
            (HostMember[]) QueryUtil
                  .getProperty(this._dataService, dvsRef, "config.host");

      Map<ManagedObjectReference, HealthCheckRuntimeInfo> healthInfoByHost =
            DvsHealthCheckUtil.getHealthInfoByHost(members);

      if (healthInfoByHost == null || healthInfoByHost.isEmpty()) {
         return null;
      }

      DvsHealthCheckUtil.updateHostRuntimeInfo(this._dataService, healthInfoByHost);

      DvsHealthCheckUtil.updateHealthCheckResults(_dataService, dvsRef, healthInfoByHost);

      // Removal goes through the iterator, because removing through the map during an entry-set
      // loop is not allowed for standard maps. The check runs after the update calls, so it sees
      // whatever host names they set.
      Iterator<Map.Entry<ManagedObjectReference, HealthCheckRuntimeInfo>> hostEntryIterator =
            healthInfoByHost.entrySet().iterator();
      while (hostEntryIterator.hasNext()) {
         HealthCheckRuntimeInfo currentInfo = hostEntryIterator.next().getValue();
         if (StringUtil.isNullOrEmpty(currentInfo.hostName)) {
            // remove the host if we could not retrieve any information about
            // it. this means the host is most likely already removed
            hostEntryIterator.remove();
         }
      }

      // Built from the surviving entries only, so the three later helpers never see hosts that
      // were dropped for lacking a name.
      HealthCheckRuntimeInfo[] healthInfo =
            healthInfoByHost.values().toArray(
                  new HealthCheckRuntimeInfo[healthInfoByHost.size()]);

      DvsHealthCheckUtil.updateHealthCheckUplinksInfo(dvs, members, healthInfo);
      DvsHealthCheckUtil.removeStaleHealthCheckResults(healthInfo);
      DvsHealthCheckUtil.updateHealthCheckResultsSummary(healthInfo);

      return healthInfo;
   }

   /**
    * Reads the host's virtualNicManager reference through the data service, then calls the manager
    * directly for its info.
    */
   @type("HostSystem")
   public VirtualNicManagerInfo getVirtualNicManagerInfo(ManagedObjectReference host)
         throws Exception {
      ManagedObjectReference vNicManagerRef =
            (ManagedObjectReference) QueryUtil.getProperty(this._dataService, host,
                  "virtualNicManager");
      VirtualNicManager manager =
            (VirtualNicManager) ManagedObjectUtil.getManagedObject(vNicManagerRef);

      return manager.getInfo();
   }

   /**
    * Needs the switch manager of the server that owns the reference. Without it, the call logs an
    * error and returns null.
    */
   @type("Folder,Datacenter")
   public ProductSpec[] getSupportedProductSpec(ManagedObjectReference mor)
         throws Exception {
      ServiceContent serviceContent = new ServiceContent(mor.getServerGuid());
      DistributedVirtualSwitchManager dvsManager = serviceContent.getDvsManager();

      if (dvsManager != null) {
         return DvsCompatibilityChecker.querySupportedSwitchSpec(dvsManager,
               mor.getServerGuid(), true);
      } else {
         _logger
               .error("DistributedVirtualSwitchManager is required to "
                     + "retrieve the DVS supported ProductSpec");
         return null;
      }
   }

   /**
    * Returns the new unique name at index 0, followed by every existing switch name. Any failure
    * is logged and yields an empty array, so callers get no exception.
    */
   @type("Folder,Datacenter")
   public String[] getUniqueNewDvsName(ManagedObjectReference mor) throws Exception {
      try {
         // get all existing dvs names
         ArrayList<String> existingDvsNames =
               DvsUtil.getAllDvsNames(_dataService, mor);
         // get new dvs label name
         String newUniqueDvsName =
               StringUtil.getIndexedString(existingDvsNames, Util
                     .getLocalizedString("dvs.defaultName"), " ");

         // add the label name along with the rest existing ones
         existingDvsNames.add(0, newUniqueDvsName);

         String[] uniqueDvsNames = new String[existingDvsNames.size()];
         uniqueDvsNames = existingDvsNames.toArray(uniqueDvsNames);

         return uniqueDvsNames;
      } catch (Exception ex) {
         _logger.error(ex.getMessage());
         return new String[0];
      }
   }

   /**
    * Returns null when getUniqueNewDvsName failed or produced nothing. Otherwise it returns the
    * generated name at index 0.
    */
   @type("Folder,Datacenter")
   public String getNewUniqueDvsName(ManagedObjectReference mor) throws Exception {
      String[] dvsNames = getUniqueNewDvsName(mor);
      if (!ArrayUtil.isNullOrEmpty(dvsNames)) {
         return dvsNames[0];
      }
      return null;
   }

   /**
    * Finds the folder that holds the object: a switch's parent, a datacenter's network folder, or
    * the folder itself. The port group name check then runs against the folder returned for that
    * folder's datacenter. An indexed name is computed only when the default name is already taken,
    * and any failure falls back to the plain default name.
    */
   @type("Folder,Datacenter,VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public String getNewUniquePortGroupName(ManagedObjectReference mor) throws Exception {
      try {
         ManagedObjectReference containerFolderMor = null;
         if (ManagedObjectUtil.isOfType(mor, VmwareDistributedVirtualSwitch.class)
               || ManagedObjectUtil.isOfType(mor, DistributedVirtualSwitch.class)) {
            containerFolderMor =
                  (ManagedObjectReference) QueryUtil.getProperty(_dataService, mor,
                        PROPERTY_PARENT);
         } else if (ManagedObjectUtil.isOfType(mor, Datacenter.class)) {
            containerFolderMor =
                  (ManagedObjectReference) QueryUtil.getProperty(_dataService, mor,
                        PROPERTY_DC_NETWORK_FOLDER);
         } else if (ManagedObjectUtil.isOfType(mor, Folder.class)) {
            containerFolderMor = mor;
         } else {
            // Thrown inside the try, so an unexpected type is logged and answered with the default
            // name rather than propagated.
            throw new IllegalArgumentException("Unexpected MOR type.");
         }

         ManagedObjectReference vcFolderMor =
               DvsUtil.getVCFolderMorForDc(_dataService, DvsUtil.getDatacenterMor(
                     _dataService, containerFolderMor));

         String defaultName =
               Util.getLocalizedString("dvPortGroup.defaultName");
         String newUniqueName = defaultName;
         // If the helper returned null, unboxing in the if below throws NullPointerException,
         // which is caught and yields the default name.
         Boolean nameExists =
               DvsUtil.getPortGroupNameExists(_dataService, vcFolderMor, defaultName,
                     false, true);
         if (nameExists) {
            newUniqueName =
                  StringUtil.getIndexedString(DvsUtil.getPortGroupNames(_dataService,
                        vcFolderMor, defaultName, false, true), defaultName, " ");
         }
         return newUniqueName;
      } catch (Exception ex) {
         _logger.error(ex.getMessage());
         return Util.getLocalizedString("dvPortGroup.defaultName");
      }
   }

   /**
    * Climbs from the origin to the root folder, then searches every switch below it for the given
    * name. A match on the origin itself does not count, so keeping a switch's own name is not a
    * clash. Errors, including an error result set, return null rather than false.
    */
   @type("Datacenter,Folder,VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public Boolean getDvsNameExists(ManagedObjectReference originObjectRef, String name)
         throws Exception {

      try {
         ObjectIdentityConstraint originConstraint =
               QueryUtil.createObjectIdentityConstraint(originObjectRef);
         /*
          * Go up to the root folder and look for all DVSs below it with the
          * given name.
          */
         RelationalConstraint originToRootFolderConstraint =
               QueryUtil.createRelationalConstraint("rootFolder", originConstraint, true,
                     Folder.class.getSimpleName());

         RelationalConstraint siblingDvsConstraint =
               QueryUtil.createRelationalConstraint("allDvs",
                     originToRootFolderConstraint, true, DistributedVirtualSwitch.class
                           .getSimpleName());

         PropertyConstraint nameConstraint =
               QueryUtil.createPropertyConstraint(DistributedVirtualSwitch.class
                     .getSimpleName(), "name", Comparator.EQUALS, name);

         CompositeConstraint completeConstraint =
               QueryUtil.createCompositeConstraint(new Constraint[] {
                     siblingDvsConstraint, nameConstraint}, Conjoiner.AND);

         QuerySpec query =
               QueryUtil.buildQuerySpec(completeConstraint, new String[] {"name"});

         ResultSet rs = QueryUtil.getData(_dataService, query);

         if (rs.error != null) {
            _logger.error(rs.error);
            return null;
         }
         // More than one hit is always a clash. A single hit is a clash only if it is another
         // object: origin S with hits [S] gives false, [T] gives true, and [S, T] gives true.
         return (rs.items.length > 1 || (rs.items.length == 1 && !rs.items[0].resourceObject
               .equals(originObjectRef)));

      } catch (Exception ex) {
         _logger.error(ex);
         return null;
      }
   }

   /**
    * Delegates with a fixed pair of flags; getNewUniquePortGroupName passes them in the opposite
    * order.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,DistributedVirtualPortgroup,Datacenter,Folder")
   public Boolean getPortGroupNameExists(ManagedObjectReference originObjectRef,
         String name) throws Exception {

      return DvsUtil.getPortGroupNameExists(_dataService, originObjectRef, name,
            true, false);
   }

   /**
    * Same lookup as getSupportedProductSpec, scoped to the switch's server, but it returns null
    * silently when no manager exists.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public ProductSpec[] getSupportedSwitchSpec(ManagedObjectReference dvsRef)
         throws Exception {
      ServiceContent serviceContent = new ServiceContent(dvsRef.getServerGuid());
      DistributedVirtualSwitchManager dvsManager = serviceContent.getDvsManager();

      if (dvsManager != null) {
         return DvsCompatibilityChecker.querySupportedSwitchSpec(dvsManager, dvsRef
               .getServerGuid(), true);
      }
      return null;
   }

   /**
    * Three steps: map each eligible VM to its ethernet cards and networks, turn each distinct
    * network into a key, then keep the VMs whose cards point at keys that are not present. An
    * opaque network with an empty id or type makes getNetworksKeys throw, which ends the whole
    * call.
    */
   @type("Datacenter")
   public DisconnectedVmVnicsSpec[] getDisconnectedVms(ManagedObjectReference dcRef)
         throws Exception {

      Map<ManagedObjectReference, Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>> vmNetMap =
            getEthernetCardsAndNetworksPerVM(dcRef);

      Map<ManagedObjectReference, String> networkKeys =
            getNetworksKeys(extractUniqueNetworks(vmNetMap));

      return getDisconnectedVmVnicSpecs(vmNetMap, networkKeys);
   }

   /**
    * Merges every VM's network list into a set, so a network shared by many VMs is queried once.
    * VMs whose list is null add nothing.
    */
   private ManagedObjectReference[] extractUniqueNetworks(
         Map<ManagedObjectReference, Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>> vmNetMap) {

      Set<ManagedObjectReference> networkRefs = new HashSet<ManagedObjectReference>();

      for (Pair<List<VirtualEthernetCard>, ManagedObjectReference[]> mapping : vmNetMap
            .values()) {
         if (mapping.second == null) {
            continue;
         }
         for (ManagedObjectReference networkRef : mapping.second) {
            networkRefs.add(networkRef);
         }
      }

      return networkRefs.toArray(new ManagedObjectReference[networkRefs.size()]);
   }

   /**
    * Returns an empty map when the query yields nothing. Malformed items are logged and skipped. A
    * VM enters the map only if it passes the fault tolerance check and has at least one
    * VirtualEthernetCard, so VMs without cards never appear in the final result.
    */
   private Map<ManagedObjectReference, Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>> getEthernetCardsAndNetworksPerVM(
         ManagedObjectReference dcRef) throws Exception {
      QuerySpec query = getRelatedVmsQuerySpec(dcRef);

      ResultSet resultSet = QueryUtil.getData(_dataService, query);

      if (resultSet == null || resultSet.items == null || resultSet.items.length == 0) {
         return Collections.emptyMap();
      }

      Map<ManagedObjectReference, Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>> vmNetMap =
            new HashMap<ManagedObjectReference, Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>>();

      for (ResultItem item : resultSet.items) {
         if (item == null || item.resourceObject == null || item.properties == null
               || item.properties.length == 0) {
            _logger.warn("Invalid ResultItem retrieved for disconnected VMs.");
            continue;
         }
         FaultToleranceConfigInfo ftConfigInfo =
               (FaultToleranceConfigInfo) Util.getPropertyValue(item, FT_INFO_PROPERTY);
         // Only VMs without fault tolerance or primary fault tolerance VMs are checked
         if (ftConfigInfo == null || ftConfigInfo.role <= 1) {

            VirtualDevice[] devices =
                  (VirtualDevice[]) Util.getPropertyValue(item, HARDWARE_DEVICE_PROPERTY);
            if (devices == null || devices.length == 0) {
               continue;
            }

            List<VirtualEthernetCard> ethernetCards =
                  new ArrayList<VirtualEthernetCard>();
            for (VirtualDevice virtualDevice : devices) {
               if (virtualDevice instanceof VirtualEthernetCard) {
                  ethernetCards.add((VirtualEthernetCard) virtualDevice);
               }
            }

            // The current VM does not have any VirtualEthernetCards,
            // therefore nothing to check
            if (ethernetCards.size() == 0) {
               continue;
            }

            ManagedObjectReference[] relnet =
                  (ManagedObjectReference[]) Util.getPropertyValue(item, NETWORK_PROPERTY);

            // The network array may be null here. Later steps treat that VM as having no reachable
            // network keys.
            vmNetMap.put((ManagedObjectReference) item.resourceObject, new Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>(
                  ethernetCards, relnet));
         }
      }

      return vmNetMap;
   }

   /**
    * Gives each network a key in the same form that card backings are checked against. Port groups
    * use their "key" property, opaque networks use "type/id", and plain networks use their
    * reference value. Unsupported types and non-reference results are logged and left out of the
    * map.
    */
   private Map<ManagedObjectReference, String> getNetworksKeys(
         ManagedObjectReference[] networkReferences) throws Exception {

      QuerySpec networksQuerySpec =
            QueryUtil.buildQuerySpec(networkReferences, new String[] {
                  DVPG_KEY_PROPERTY, OPAQUE_NETWORK_ID_PROPERTY,
                  OPAQUE_NETWORK_TYPE_PROPERTY});

      ResultSet networksResultSet = QueryUtil.getData(_dataService, networksQuerySpec);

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
         } else {
            ManagedObjectReference network =
                  (ManagedObjectReference) netItem.resourceObject;

            if (DistributedVirtualPortgroup.class.getSimpleName().equals(
                  network.getType())) {
               // retrieve the key for every DistributedVirtualPortgroup
               networkKeys.put(network, (String) Util.getPropertyValue(netItem,
                     DVPG_KEY_PROPERTY));
            } else if (OpaqueNetwork.class.getSimpleName().equals(network.getType())) {
               networkKeys.put(network, getOpaqueNetworkKey((String) Util
                     .getPropertyValue(netItem, OPAQUE_NETWORK_ID_PROPERTY), (String) Util
                     .getPropertyValue(netItem, OPAQUE_NETWORK_TYPE_PROPERTY)));
            } else if (Network.class.getSimpleName().equals(network.getType())) {
               // Plain networks are keyed by the reference value, because
               // isEthernetCardBackingValid compares NetworkBackingInfo by network.getValue().
               networkKeys.put(network, network.getValue());
            } else {
               _logger.error("Unsupported network type: " + network.getType());
            }
         }
      }
      return networkKeys;
   }

   /**
    * Reports one spec per VM with at least one card whose backing fails the check, listing only
    * those failing cards. VMs whose cards all pass are left out.
    */
   private DisconnectedVmVnicsSpec[] getDisconnectedVmVnicSpecs(
         Map<ManagedObjectReference, Pair<List<VirtualEthernetCard>, ManagedObjectReference[]>> vmNetMap,
         Map<ManagedObjectReference, String> networkKeys) {
      ArrayList<DisconnectedVmVnicsSpec> result =
            new ArrayList<DisconnectedVmVnicsSpec>();

      for (ManagedObjectReference vmRef : vmNetMap.keySet()) {
         Set<String> currentNetworkKeys = new HashSet<String>();
         Pair<List<VirtualEthernetCard>, ManagedObjectReference[]> vmInfo =
               vmNetMap.get(vmRef);

         if (vmInfo.second != null) {
            for (ManagedObjectReference netRef : vmInfo.second) {
               // A network missing from the key map adds a null key. The HashSet accepts it, and
               // it cannot match any non-null backing key.
               currentNetworkKeys.add(networkKeys.get(netRef));
            }
         }

         List<VirtualEthernetCard> cardsWithInvalidBacking =
               new ArrayList<VirtualEthernetCard>();
         for (VirtualEthernetCard card : vmInfo.first) {
            if (!isEthernetCardBackingValid(card, currentNetworkKeys)) {
               cardsWithInvalidBacking.add(card);
            }
         }

         if (cardsWithInvalidBacking.size() > 0) {
            DisconnectedVmVnicsSpec disconnectedVmVnicsSpec =
                  new DisconnectedVmVnicsSpec();

            disconnectedVmVnicsSpec.vmRef = vmRef;
            disconnectedVmVnicsSpec.vnics =
                  cardsWithInvalidBacking
                        .toArray(new VirtualEthernetCard[cardsWithInvalidBacking.size()]);
            result.add(disconnectedVmVnicsSpec);
         }
      }

      return result.toArray(new DisconnectedVmVnicsSpec[result.size()]);
   }

   /**
    * Collects the VMs that use the given network resource pool from three sources into one
    * deduplicated set. The first source is port groups of this switch that default to the pool and
    * forbid per-port override. The second is connected ports in port groups that allow override
    * and whose own port pool key matches. The third is connected standalone ports that match. A
    * null pool key returns null.
    */
   @type("DistributedVirtualSwitch,VmwareDistributedVirtualSwitch")
   public ManagedObjectReference[] getNetworkResourcePoolVms(ManagedObjectReference dvsRef,
         String poolKey) throws Exception {
      if (poolKey == null) {
         return null;
      }

      // Get all Vms on port groups that use poolKey without override
      Constraint relationalConstraint =
            QueryUtil.createConstraintForRelationship(dvsRef, PORTGROUP_PROPERTY,
                  DistributedVirtualPortgroup.class.getSimpleName());

      Constraint nrpConstraint =
            QueryUtil.createPropertyConstraint(DistributedVirtualPortgroup.class
                  .getSimpleName(), DVPG_NRP_KEY, Comparator.EQUALS, poolKey);

      Constraint nrpNoOverrideConstraint =
            QueryUtil.createPropertyConstraint(DistributedVirtualPortgroup.class
                  .getSimpleName(), DVPG_NRP_OVERRIDE_ALLOWED, Comparator.EQUALS, false);

      Constraint constraint =
            QueryUtil.combineIntoSingleConstraint(new Constraint[] {
                  relationalConstraint, nrpConstraint, nrpNoOverrideConstraint},
                  Conjoiner.AND);
      QuerySpec query = QueryUtil.buildQuerySpec(constraint, new String[] {DVPG_VM});

      ResultSet resultSet = QueryUtil.getData(_dataService, query);
      HashSet<ManagedObjectReference> vmSet = new HashSet<ManagedObjectReference>();

      // The error is only logged. Any items returned with it are still used below.
      if (resultSet.error != null) {
         _logger.error(resultSet.error);
      }

      if (resultSet.items != null && resultSet.items.length > 0) {
         for (ResultItem item : resultSet.items) {
            PropertyValue vmProp = ResultUtil.getPropertyValue(item, DVPG_VM);
            if (vmProp != null && vmProp.value != null) {
               vmSet.addAll(Arrays.asList((ManagedObjectReference[]) vmProp.value));
            }
         }
      }

      // Get all portgroup keys with override
      HashSet<String> portgroupKeys = new HashSet<String>();
      // Failures in this second step are logged and leave portgroupKeys empty, so the per-port
      // search for override port groups is skipped without failing the call.
      try {
         PropertyConstraint nrpOverrideConstraint =
               QueryUtil.createPropertyConstraint(DistributedVirtualPortgroup.class
                     .getSimpleName(), DVPG_NRP_OVERRIDE_ALLOWED, Comparator.EQUALS,
                     true);

         constraint =
               QueryUtil.combineIntoSingleConstraint(new Constraint[] {
                     relationalConstraint, nrpOverrideConstraint}, Conjoiner.AND);
         query = QueryUtil.buildQuerySpec(constraint, new String[] {DVPG_CONFIG_KEY});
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

      // Get all Vm ports that use poolKey
      if (portgroupKeys.size() > 0) {
         PortCriteria criteria = new PortCriteria();
         criteria.connected = true;
         criteria.portgroupKey =
               portgroupKeys.toArray(new String[portgroupKeys.size()]);

         ManagedObjectReference[] vms =
               fetchResourcePoolVmsFromDvs(dvsRef, criteria, poolKey);

         // fetchResourcePoolVmsFromDvs returns an empty array on every failure path, never null,
         // so asList is safe here.
         vmSet.addAll(Arrays.asList(vms));
      }

      // Get Vms with standalone ports that use poolKey
      try {
         // A null property value throws NullPointerException when unboxed; the catch below then
         // skips the standalone port step.
         int numStandalonePorts =
               (Integer) QueryUtil.getProperty(_dataService, dvsRef,
                     NUM_STANDALONE_PORTS_PROPERTY);

         if (numStandalonePorts > 0) {
            // Standalone ports do not belong to any port group
            PortCriteria criteria = new PortCriteria();
            criteria.connected = true;
            criteria.inside = false;

            ManagedObjectReference[] vms =
                  fetchResourcePoolVmsFromDvs(dvsRef, criteria, poolKey);

            vmSet.addAll(Arrays.asList(vms));
         }
      } catch (Exception error) {
         _logger.error(error);
      }

      return vmSet.toArray(new ManagedObjectReference[vmSet.size()]);
   }

   /**
    * Selects VMs of the datacenter that are not templates and whose host is in the connected
    * state. It requests the hardware devices, all networks and fault tolerance info that
    * getEthernetCardsAndNetworksPerVM reads back.
    */
   private QuerySpec getRelatedVmsQuerySpec(ManagedObjectReference dcRef) {
      Constraint vmConstraint =
            QueryUtil.createConstraintForRelationship(dcRef, "vm",
                  VirtualMachine.class.getSimpleName());

      RelationalConstraint connectedHostConstraint =
            QueryUtil.createRelationalConstraint("host",
                  QueryUtil.createPropertyConstraint(HostSystem.class.getSimpleName(),
                        "connectionState", Comparator.EQUALS,
                        HostSystem.ConnectionState.connected.name()), false,
                  VirtualMachine.class.getSimpleName());

      PropertyConstraint nonTemplateVmConstraint =
            QueryUtil.createPropertyConstraint(VirtualMachine.class.getSimpleName(),
                  "summary.config.template", Comparator.EQUALS, false);

      Constraint constraint =
            QueryUtil.combineIntoSingleConstraint(new Constraint[] {vmConstraint,
                  connectedHostConstraint, nonTemplateVmConstraint}, Conjoiner.AND);

      return QueryUtil.buildQuerySpec(constraint, new String[] {HARDWARE_DEVICE_PROPERTY,
            NETWORK_PROPERTY, FT_INFO_PROPERTY});
   }

   /**
    * Returns false only for the listed cases. A card with no backing, a null key set, a network
    * backing with a null network, or a port backing with a null port all pass.
    */
   private boolean isEthernetCardBackingValid(VirtualEthernetCard vnic,
         Set<String> networkKeys) {
      // ethernetCard has invalid backing only if we can detect that
      // 1. the associated network object can't be found
      // 2. the associated port group is missing
      // 3. the backing is a LegacyNetwork
      // 4. the OpaqueNetwork id or type is missing

      // vnic don't have any backing configured, so no need to check
      if (vnic.backing == null) {
         return true;
      }

      if (networkKeys == null) {
         // no network keys to compare against, so the backing is treated as valid
         return true;
      }

      if (vnic.backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
         VirtualEthernetCard.NetworkBackingInfo backingInfo =
               (VirtualEthernetCard.NetworkBackingInfo) vnic.backing;

         // The network reference value must be among the VM's keys; this matches the plain Network
         // entries that getNetworksKeys keys by reference value.
         if (backingInfo.network != null
               && !networkKeys.contains(backingInfo.network.getValue())) {
            _logger.error("Assigned network could not be found!");
            return false;
         }
      } else if (vnic.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
         VirtualEthernetCard.DistributedVirtualPortBackingInfo portBacking =
               (VirtualEthernetCard.DistributedVirtualPortBackingInfo) vnic.backing;

         if (portBacking.port != null) {
            // An empty port group key with a port key set passes, which fits standalone ports.
            // Only when both keys are empty is the backing rejected.
            if (StringUtil.isNullOrEmpty(portBacking.port.portgroupKey)) {
               if (StringUtil.isNullOrEmpty(portBacking.port.portKey)) {
                  // invalid port backing, as it doesn't have a port group or port key
                  // specified
                  return false;
               }
            } else if (!networkKeys.contains(portBacking.port.portgroupKey)) {
               // vnic is assigned to a missing port group
               return false;
            }
         }
      } else if (vnic.backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
         VirtualEthernetCard.OpaqueNetworkBackingInfo opaquebi =
               (VirtualEthernetCard.OpaqueNetworkBackingInfo) vnic.backing;

         // Emptiness is checked first because getOpaqueNetworkKey throws on an empty id or type.
         // For type "t" and id "1", the set must contain "t/1".
         if (StringUtil.isNullOrEmpty(opaquebi.opaqueNetworkId)
               || StringUtil.isNullOrEmpty(opaquebi.opaqueNetworkType)) {
            // invalid backing, some of the fields is missing
            return false;
         } else if (!networkKeys.contains(getOpaqueNetworkKey(opaquebi))) {
            // can't find the target OpaqueNetwork
            return false;
         }
      } else if (vnic.backing instanceof VirtualEthernetCard.LegacyNetworkBackingInfo) {
         // legacy network backings are always treated as invalid
         return false;
      } else {
         // Backings of any other type are logged but still treated as valid by the return below.
         _logger.error("Invalid device backing!");
      }

      return true;
   }

   /**
    * Looks up pools for the switch's datacenter through the IP pool manager of the datacenter's
    * server. Pool names are unescaped in place before returning, and a null answer is returned
    * unchanged.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public IpPool[] getIpPools(ManagedObjectReference dvsRef) throws Exception {
      ManagedObjectReference dcRef =
            (ManagedObjectReference) QueryUtil.getProperty(this._dataService, dvsRef,
                  PROPERTY_DVS_DC);

      String serviceGuid = dcRef.getServerGuid();
      VcService vcService = VimSessionUtil.getService(serviceGuid);
      ServiceInstanceContent content = vcService.getServiceInstanceContent();

      ManagedObjectReference managerRef = content.getIpPoolManager();
      IpPoolManager manager =
            (IpPoolManager) ManagedObjectUtil.getManagedObject(managerRef);

      IpPool[] pools =
            manager.queryIpPools(dcRef);

      if (pools != null) {
         unescapeSpecialChars(pools);
      }
      return pools;
   }

   /**
    * Reads the VM's environment browser and asks it for the config option. Newer servers, per
    * VcServiceUtil, use queryConfigOptionEx, and all others use the older call. Only ethernet card
    * options are kept, so the result is an empty array when none exist or the option is null.
    */
   @type("VirtualMachine")
   public VirtualEthernetCardOption[] getVmEthernetCardOption(
         ManagedObjectReference vmRef) throws Exception {
      ManagedObjectReference envBrowserRef =
            (ManagedObjectReference) QueryUtil.getProperty(_dataService, vmRef,
                  "environmentBrowser");

      EnvironmentBrowser envBrowser =
            (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(envBrowserRef);

      ConfigOption configOption = null;

      String serverGuid = vmRef.getServerGuid();
      if (!StringUtil.isNullOrEmpty(serverGuid)
            && VcServiceUtil.is2014VcOrLater(serverGuid)) {
         configOption = envBrowser.queryConfigOptionEx(null);
      } else {
         configOption = envBrowser.queryConfigOption(null, null);
      }

      List<VirtualEthernetCardOption> ethernetCardOptionList =
            new ArrayList<VirtualEthernetCardOption>();
      if (configOption != null && configOption.hardwareOptions != null
            && configOption.hardwareOptions.virtualDeviceOption != null) {
         for (VirtualDeviceOption deviceOption : configOption.hardwareOptions.virtualDeviceOption) {
            if (deviceOption instanceof VirtualEthernetCardOption) {
               ethernetCardOptionList.add((VirtualEthernetCardOption) deviceOption);
            }
         }
      }

      return ethernetCardOptionList
            .toArray(new VirtualEthernetCardOption[ethernetCardOptionList.size()]);
   }

   /**
    * Overwrites each pool's name in place, so the array passed in is changed.
    */
   private void unescapeSpecialChars(IpPool[] pools) {
      for (IpPool pool : pools) {
         pool.name = MixedUtil.unescapeVimEntityNameSpecialChars(pool.name);
      }
   }

   /**
    * Queries the switch's ports that match the criteria for their connected entity and pool key.
    * It keeps connected entities that are virtual machines whose port pool key equals poolKey. A
    * VM with several matching ports appears once, and any query error, error result or empty
    * result gives an empty array.
    */
   private ManagedObjectReference[] fetchResourcePoolVmsFromDvs(
         ManagedObjectReference dvs, PortCriteria criteria, String poolKey) {

      QuerySpec querySpec =
            new DistributedVirtualPortQuerySpecBuilder().queryName(
                  "fetch-ports-for-network-resource-pool").dvs(dvs).filterCriteria(
                  criteria).propertyNames(DVPORT_CONNECTED_ENTITY, DVPORT_NRP).build();

      ResultSet resultSet = null;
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
         PropertyValue prop =
               ResultUtil.getPropertyValue(item, DVPORT_CONNECTED_ENTITY);
         ManagedObjectReference connectedEntity =
               (prop != null) ? (ManagedObjectReference) prop.value : null;

         prop = ResultUtil.getPropertyValue(item, DVPORT_NRP);
         String portPoolKey = (prop != null) ? (String) prop.value : null;

         if (connectedEntity != null
               && ManagedObjectUtil.isOfType(connectedEntity, VirtualMachine.class)
               && ObjectUtil.objectsEqual(portPoolKey, poolKey)) {
            vmSet.add(connectedEntity);
         }
      }

      return vmSet.toArray(new ManagedObjectReference[vmSet.size()]);
   }

   /**
    * The builder is sized exactly to type, delimiter and id, so type "typeA" and id "42" give
    * "typeA/42". Throws IllegalArgumentException if either part is null or empty, which
    * getNetworksKeys does not guard against.
    */
   private static String getOpaqueNetworkKey(String opaqueNetworkId,
         String opaqueNetworkType) {
      if (!StringUtil.isNullOrEmpty(opaqueNetworkId)
            && !StringUtil.isNullOrEmpty(opaqueNetworkType)) {
         return new StringBuilder(opaqueNetworkType.length() + opaqueNetworkId.length()
               + 1).append(opaqueNetworkType).append(OPAQUE_NETWORK_KEY_DELIMITER)
               .append(opaqueNetworkId).toString();
      }

      throw new IllegalArgumentException("Empty opaque network id/type detected.");
   }

   /**
    * Convenience overload for card backings. isEthernetCardBackingValid calls it only after
    * checking both fields are non-empty, so it does not throw there.
    */
   private static String getOpaqueNetworkKey(
         VirtualEthernetCard.OpaqueNetworkBackingInfo info) {
      return getOpaqueNetworkKey(info.opaqueNetworkId, info.opaqueNetworkType);
   }

}
