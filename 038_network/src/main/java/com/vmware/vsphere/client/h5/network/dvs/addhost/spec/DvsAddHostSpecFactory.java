/*
 * Turns the add-and-manage-hosts wizard model into a tree of command specs for one distributed
 * switch. createDvsAddHostSpec first indexes the host network models, port group keys and VM
 * ethernet cards into maps. It then folds the pnic and vnic assignments into one HostUpdateData
 * per host and picks a root command: a DVS reconfigure that adds the hosts, or a placeholder when
 * the hosts are already members. Under the root it hangs a single uplink-port fetch, under that
 * one host network update per host with HostData, and under those the VM reconfigures. Children
 * run after their parent, so ports are fetched before host and VM changes apply.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.spec;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.host.ConfigChange;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vim.binding.vim.host.NetworkPolicy;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;
import com.vmware.vsphere.client.common.compositecommand.api.spec.DummyCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsReconfigureCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.FetchDvPortsCommandSpec;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsAddAndManageHostsSpec;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.PnicAssignmentSpec;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.VmVnicAssignmentSpec;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.VnicAssignmentSpec;
import com.vmware.vsphere.client.network.host.api.spec.NetSysUpdateNetConfigCommandSpec;
import com.vmware.vsphere.client.network.vm.api.spec.VmReconfigureCommandSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for building DVS add host specs based on the wizard model.
 */
public class DvsAddHostSpecFactory {
   /**
    * Builds the whole command tree and returns its root. hostNetworkModelsCollection must be
    * non-null, and each pnic or vnic assignment must name a non-null host. areMemberHosts decides
    * whether the root adds the hosts to the switch or only stands in as a parent for the later
    * steps.
    */
   public static BaseCommandSpec createDvsAddHostSpec(ManagedObjectReference dvsRef,
         DvsAddAndManageHostsSpec dvsAddAndManageHostsSpec, String dvsUuid,
         Collection<HostNetworkModel> hostNetworkModelsCollection,
         PropertyValue[] dvPortgroupKeys,
         PropertyValue[] vmDevices,
         boolean areMemberHosts) {
      if (dvsRef == null) {
         throw new IllegalArgumentException("dvsRef cannot be null");
      }

      if (dvsAddAndManageHostsSpec == null) {
         throw new IllegalArgumentException("dvsAddAndManageHostsSpec cannot be null");
      }

      // An empty uuid is rejected here as well as a null one.
      if (StringUtils.isEmpty(dvsUuid)) {
         throw new IllegalArgumentException("dvsUuid cannot be null");
      }

      HostNetworkModel[] hostNetworkModels =
            hostNetworkModelsCollection.toArray(
                  new HostNetworkModel[hostNetworkModelsCollection.size()]);

      // Both host maps are keyed by the provider reference's string form. They are built from the
      // same models with the same null filter, so a key found in one is also found in the other.
      Map<String, HostData> hostDataMap =
            createHostDataMap(hostNetworkModels);

      Map<String, HostUpdateData> hostUpdateDataMap =
            createHostUpdateDataMap(hostNetworkModels);

      // Port groups that have no usable key are left out of this map, so later lookups for them
      // yield null keys.
      Map<ManagedObjectReference, String> portgroupRefToKeyMap =
            createPortgroupToKeyMap(dvPortgroupKeys);

      Map<ManagedObjectReference, Map<Integer, VirtualEthernetCard>> vmDeviceMap =
            createVmDeviceMap(vmDevices);

      // Pnic changes are applied before vnic migrations. Both steps only fill the HostUpdateData
      // objects; no command spec exists yet.
      applyPnicAssignments(dvsAddAndManageHostsSpec.pnicAssignmentSpecs,
            hostUpdateDataMap);

      applyVnicAssignments(dvsAddAndManageHostsSpec.vnicAssignmentSpecs,
            hostUpdateDataMap, portgroupRefToKeyMap);

      // Precalculate the per-host update data
      for (Entry<String, HostUpdateData> hostEntry : hostUpdateDataMap.entrySet()) {
         String hostString = hostEntry.getKey();
         HostUpdateData hostUpdateData = hostEntry.getValue();

         if (areMemberHosts) {
            hostUpdateData.buildManageHostNetworkConfigUpdateData(dvsUuid, hostDataMap.get(hostString));
         } else {
            hostUpdateData.buildVSwitchAndPnicMaps(hostDataMap.get(hostString), dvsUuid);
         }
      }

      BaseCommandSpec rootCommandSpec;
      // New hosts must first be added to the switch, so the root is a real DVS reconfigure that
      // reports a task. For member hosts the root is a placeholder command that carries only the
      // switch reference.
      if (!areMemberHosts) {
         rootCommandSpec = buildDvsReconfigCommand(dvsRef,
               dvsAddAndManageHostsSpec.dvsConfigVersion,
               dvsAddAndManageHostsSpec.hosts);
      } else {
         rootCommandSpec = new DummyCommandSpec();
         rootCommandSpec.mor = dvsRef;
      }

      // ====================================================================================
      // Construct the graph of dependent command specs:
      // ====================================================================================
      // - DvsReconfigureCommandSpec (1)
      //   - FetchDvPortsCommandSpec (2) (fetch the ports, to get pnic uplinks info)
      //     - NetSysUpdateNetConfigCommandSpec (3) (manage host, assign pnic etc. operations)
      //       - VmReconfigureCommandSpec (4) (migrate VM vnic)
      // ====================================================================================

      FetchDvPortsCommandSpec fetchDvPortsCommandSpec =
            buildFetchPortsCommand(dvsRef, rootCommandSpec);

      // The update data is passed as an array taken from the map's values, so the order of the
      // host commands follows HashMap iteration and is not fixed.
      Map<ManagedObjectReference, NetSysUpdateNetConfigCommandSpec> hostRefToUpdateSpec =
            buildHostReconfigCommands(hostUpdateDataMap.values().toArray(new HostUpdateData[0]),
                  hostDataMap, dvsUuid, fetchDvPortsCommandSpec, portgroupRefToKeyMap, areMemberHosts);

      // VM commands are attached last because they need the per-host command map built just above.
      buildVmReconfigCommands(dvsAddAndManageHostsSpec.vmVnicAssignmentSpecs,
            hostRefToUpdateSpec, portgroupRefToKeyMap, vmDeviceMap, dvsUuid, fetchDvPortsCommandSpec);
      // =========================================
      // Command graph construction complete here.
      // =========================================

      return rootCommandSpec;
   }

   /**
    * Maps each VM reference to its ethernet cards, keyed by device key. Devices that are not
    * ethernet cards are dropped. A VM whose value is not a VirtualDevice array still gets an empty
    * inner map. If the same VM appears twice, the later entry replaces the earlier one.
    */
   private static Map<ManagedObjectReference, Map<Integer, VirtualEthernetCard>> createVmDeviceMap(
         PropertyValue[] vmDevices) {
      Map<ManagedObjectReference, Map<Integer, VirtualEthernetCard>> result =
            new HashMap<ManagedObjectReference, Map<Integer, VirtualEthernetCard>>();
      if (vmDevices != null) {
         for (PropertyValue propertyValue : vmDevices) {
            if (propertyValue != null &&
                  propertyValue.value != null &&
                  propertyValue.resourceObject != null &&
                  propertyValue.resourceObject instanceof ManagedObjectReference) {
               ManagedObjectReference vmRef = (ManagedObjectReference) propertyValue.resourceObject;
               Map<Integer, VirtualEthernetCard> devicesMap =
                     new HashMap<Integer, VirtualEthernetCard>();
               result.put(vmRef, devicesMap);

               if (propertyValue.value != null && propertyValue.value instanceof VirtualDevice[]) {
                  for (VirtualDevice virtualDevice : (VirtualDevice[]) propertyValue.value) {
                     if (virtualDevice instanceof VirtualEthernetCard) {
                        devicesMap.put(virtualDevice.key, (VirtualEthernetCard) virtualDevice);
                     }
                  }
               }
            }
         }
      }
      return result;
   }

   /**
    * Maps each distributed port group reference to its key string. Entries with a null value, a
    * non-string value or a non-reference resource are skipped. When a reference repeats, the last
    * key wins.
    */
   private static Map<ManagedObjectReference, String> createPortgroupToKeyMap(
         PropertyValue[] dvPortgroupKeys) {
      Map<ManagedObjectReference, String> result = new HashMap<ManagedObjectReference, String>();
      if (dvPortgroupKeys != null) {
         for (PropertyValue propertyValue : dvPortgroupKeys) {
            if (propertyValue != null &&
                  propertyValue.value != null &&
                  propertyValue.value instanceof String &&
                  propertyValue.resourceObject != null &&
                  propertyValue.resourceObject instanceof ManagedObjectReference) {
               ManagedObjectReference portgroupRef = (ManagedObjectReference) propertyValue.resourceObject;
               String key = (String) propertyValue.value;
               result.put(portgroupRef, key);
            }
         }
      }
      return result;
   }

   /**
    * Builds a DVS reconfigure that adds every non-null host. Passing the wizard's config version
    * lets the server reject the change if the switch config has changed since the wizard read it.
    * hosts must be non-null.
    */
   private static DvsReconfigureCommandSpec buildDvsReconfigCommand(ManagedObjectReference dvsRef,
         String dvsConfigVersion,
         ManagedObjectReference[] hosts) {
      DvsReconfigureCommandSpec dvsReconfigCommandSpec =
            new DvsReconfigureCommandSpec();
      dvsReconfigCommandSpec.configSpec =
            new DistributedVirtualSwitch.ConfigSpec();
      dvsReconfigCommandSpec.configSpec.configVersion = dvsConfigVersion;

      List<com.vmware.vim.binding.vim.dvs.HostMember.ConfigSpec> configSpecs
            = new LinkedList<HostMember.ConfigSpec>();
      for (ManagedObjectReference hostRef : hosts) {
         if (hostRef != null) {
            // Each host gets its own member spec with the add operation. For example, the hosts
            // {h1, null, h2} produce two member specs.
            com.vmware.vim.binding.vim.dvs.HostMember.ConfigSpec configSpec
                  = new HostMember.ConfigSpec();
            configSpec.host = hostRef;
            configSpec.operation = ConfigChange.Operation.add.toString();
            configSpecs.add(configSpec);
         }
      }

      dvsReconfigCommandSpec.configSpec.host = configSpecs.toArray(
            new HostMember.ConfigSpec[configSpecs.size()]);

      dvsReconfigCommandSpec.mor = dvsRef;
      dvsReconfigCommandSpec.isResultTaskProvider = true;

      return dvsReconfigCommandSpec;
   }

   /**
    * Creates the uplink port fetch and makes it the parent's only dependent. This replaces any
    * dependents the parent already had.
    */
   private static FetchDvPortsCommandSpec buildFetchPortsCommand(ManagedObjectReference dvsRef,
         BaseCommandSpec parentCommandSpec) {
      FetchDvPortsCommandSpec fetchPortsCommandSpec =
            new FetchDvPortsCommandSpec();
      fetchPortsCommandSpec.mor = dvsRef;

      PortCriteria portCriteria = new PortCriteria();
      // Only uplink ports are requested, because the later pnic steps need uplink information.
      portCriteria.uplinkPort = true;
      fetchPortsCommandSpec.portCriteria = portCriteria;
      parentCommandSpec.dependentSpecs = new FetchDvPortsCommandSpec[] { fetchPortsCommandSpec };

      return fetchPortsCommandSpec;
   }

   /**
    * Creates the host network update specs, run after the initial list of DVPorts is fetched.
    * Adds pnics to add to the input spec.
    */
   private static Map<ManagedObjectReference, NetSysUpdateNetConfigCommandSpec> buildHostReconfigCommands(
         HostUpdateData[] hostUpdateDataArray,
         Map<String, HostData> hostDataMap,
         String dvsUuid,
         FetchDvPortsCommandSpec fetchDvPortsCommandSpec,
         Map<ManagedObjectReference, String> portgroupRefToKeyMap,
         Boolean areMemberHosts) {
      // Host references map to their network update commands. buildVmReconfigCommands uses this
      // map to hang each VM's reconfigure under its host's update.
      Map<ManagedObjectReference, NetSysUpdateNetConfigCommandSpec> hostRefToUpdateSpec =
            new HashMap<ManagedObjectReference, NetSysUpdateNetConfigCommandSpec>();

      // The array is reset to empty so the appends below start from a known list. Hosts that have
      // no command leave the fetch with no dependents.
      fetchDvPortsCommandSpec.dependentSpecs = new BaseCommandSpec[0];
      for (HostUpdateData hostUpdateData : hostUpdateDataArray) {
         NetworkConfig networkConfig =
               new NetworkConfig();

         // Add edits for the standard and proxy switches whose pnics change
         updateVswitches(hostUpdateData, networkConfig, dvsUuid);

         // Hosts with no HostData get no network update at all. Any VM migrations on such hosts
         // fall back to the fetch command.
         HostData hostData = hostDataMap.get(hostUpdateData.getHostRef().toString());
         if (hostData != null) {
            // For hosts joining the switch, this switch's proxy config, carrying the newly added
            // pnics, is appended after every proxy edit that updateVswitches produced.
            if (!areMemberHosts) {
               networkConfig.proxySwitch =
                     (HostProxySwitch.Config[]) ArrayUtils.add(networkConfig.proxySwitch,
                           createHostProxySwitchConfig(hostUpdateData, dvsUuid));
            }

            // Vnic edits go into the same NetworkConfig, so pnic and vnic changes for a host are
            // sent in one update.
            buildVnicMigrationSpecs(networkConfig, hostUpdateData, dvsUuid);

            NetSysUpdateNetConfigCommandSpec netSysUpdateNetConfigCommandSpec =
                  new NetSysUpdateNetConfigCommandSpec();
            netSysUpdateNetConfigCommandSpec.hostRef = hostUpdateData.getHostRef();
            netSysUpdateNetConfigCommandSpec.mor = hostData.getNetworkSystem();
            netSysUpdateNetConfigCommandSpec.networkConfig = networkConfig;

            // Update pnics info based on the map that contains pnics to be added, and pnics to update
            List<String> modifiedPnics = new ArrayList<String>();
            modifiedPnics.addAll(hostUpdateData.getPnicsToAddMap().keySet());
            modifiedPnics.addAll(hostUpdateData.getPnicsToUpdate().keySet());
            netSysUpdateNetConfigCommandSpec.modifiedPnics =
                  modifiedPnics.toArray(new String[modifiedPnics.size()]);

            // Each host update becomes a sibling under the fetch command, so all of them run after
            // the ports are fetched.
            fetchDvPortsCommandSpec.dependentSpecs =
                  (BaseCommandSpec[]) ArrayUtils.add(fetchDvPortsCommandSpec.dependentSpecs,
                        netSysUpdateNetConfigCommandSpec);

            hostRefToUpdateSpec.put(netSysUpdateNetConfigCommandSpec.hostRef, netSysUpdateNetConfigCommandSpec);

         }
      }

      return hostRefToUpdateSpec;
   }

   /**
    * Groups the VM vnic assignments by VM and builds one VM reconfigure per VM. Each is attached
    * under its host's network update when one exists, otherwise under the fetch command. Nothing
    * is built when there are no assignments or either map is null.
    */
   private static void buildVmReconfigCommands(VmVnicAssignmentSpec[] vmVnicAssignmentSpecs,
         Map<ManagedObjectReference, NetSysUpdateNetConfigCommandSpec> hostRefToUpdateSpec,
         Map<ManagedObjectReference, String> portgroupRefToKeyMap,
         Map<ManagedObjectReference, Map<Integer, VirtualEthernetCard>> vmDeviceMap,
         String switchUuid,
         FetchDvPortsCommandSpec fetchDvPortsCommandSpec) {

      if (ArrayUtils.isEmpty(vmVnicAssignmentSpecs) ||
            hostRefToUpdateSpec == null ||
            portgroupRefToKeyMap == null) {
         // nothing to do
         return;
      }

      // Build map of changes per vm ref
      Map<ManagedObjectReference, List<VmVnicAssignmentSpec>> vmRefToAssignmentSpecs =
            new HashMap<ManagedObjectReference, List<VmVnicAssignmentSpec>>();
      for (VmVnicAssignmentSpec vmVnicAssignmentSpec: vmVnicAssignmentSpecs) {
         // An entry missing its port group, host or VM cannot be placed in the tree, so it is
         // dropped before grouping.
         if (vmVnicAssignmentSpec == null ||
               vmVnicAssignmentSpec.distributedPortgroupRef == null ||
               vmVnicAssignmentSpec.host == null ||
               vmVnicAssignmentSpec.vm == null) {
            // entry in the assignment spec is not valid, skip it
            continue;
         }

         // Grouping lets a VM with several migrated cards change all of them in one reconfigure.
         // For example, cards 4000 and 4001 on the same VM become two device edits in a single
         // ConfigSpec.
         List<VmVnicAssignmentSpec> specs = vmRefToAssignmentSpecs.get(vmVnicAssignmentSpec.vm);
         if (specs == null) {
            specs = new ArrayList<VmVnicAssignmentSpec>();
            vmRefToAssignmentSpecs.put(vmVnicAssignmentSpec.vm, specs);
         }

         specs.add(vmVnicAssignmentSpec);
      }

      for (Entry<ManagedObjectReference, List<VmVnicAssignmentSpec>> entry : vmRefToAssignmentSpecs.entrySet()) {
         ManagedObjectReference vmRef = entry.getKey();
         List<VmVnicAssignmentSpec> assignmentSpecs = entry.getValue();
         if (assignmentSpecs == null || assignmentSpecs.isEmpty()) {
            continue;
         }

         ConfigSpec configSpec = new ConfigSpec();

         VmReconfigureCommandSpec vmReconfigureCommandSpec = new VmReconfigureCommandSpec();
         vmReconfigureCommandSpec.configSpec = configSpec;
         vmReconfigureCommandSpec.mor = vmRef;

         ManagedObjectReference hostRef = null;
         // Every spec that matches a card overwrites hostRef and changeVersion, so the last
         // matching spec wins. If no spec matches, hostRef stays null, and the reconfigure, with
         // no device changes, goes under the fetch command.
         for (VmVnicAssignmentSpec vmVnicAssignmentSpec : assignmentSpecs) {
            if (vmVnicAssignmentSpec == null) {
               continue;
            }

            Map<Integer, VirtualEthernetCard> vmCards = vmDeviceMap.get(vmRef);
            VirtualEthernetCard virtualEthernetCard =
                  vmCards == null ? null : vmCards.get(vmVnicAssignmentSpec.key);
            if (virtualEthernetCard == null) {
               // cannot find virtual ethernet card matching this entry, skip it!
               continue;
            }

            hostRef = vmVnicAssignmentSpec.host;
            configSpec.changeVersion = vmVnicAssignmentSpec.changeVersion;

            // The device spec holds the card object taken from vmDeviceMap, so setting its backing
            // below also changes the card stored in that map.
            VirtualDeviceSpec virtualDeviceSpec = new VirtualDeviceSpec();
            virtualDeviceSpec.operation = VirtualDeviceSpec.Operation.edit;
            virtualDeviceSpec.device = virtualEthernetCard;
            configSpec.deviceChange = (VirtualDeviceSpec[]) ArrayUtils.add(configSpec.deviceChange, virtualDeviceSpec);

            // The new backing points the card at the chosen port group on this switch. The port
            // group key is null if the reference was missing from portgroupRefToKeyMap.
            VirtualEthernetCard.DistributedVirtualPortBackingInfo dvpbi =
                  new VirtualEthernetCard.DistributedVirtualPortBackingInfo();
            dvpbi.port = new PortConnection();
            dvpbi.port.portgroupKey =
                  portgroupRefToKeyMap.get(vmVnicAssignmentSpec.distributedPortgroupRef);
            dvpbi.port.switchUuid = switchUuid;
            virtualDeviceSpec.device.backing = dvpbi;
         }

         // Parenting the VM reconfigure under its host's update makes the VM move wait until that
         // host's network change is done.
         BaseCommandSpec targetCommandSpec = hostRefToUpdateSpec.get(hostRef);
         if (targetCommandSpec == null) {
            // If there are no host reconfigure operations, but there are vnics to migrate,
            // connect them as dependent commands to the fetch dv ports command spec
            targetCommandSpec = fetchDvPortsCommandSpec;
         }

         if (targetCommandSpec != null) {
            targetCommandSpec.dependentSpecs = (BaseCommandSpec[]) ArrayUtils.add(
                  targetCommandSpec.dependentSpecs, vmReconfigureCommandSpec);
         }
      }
   }

   /**
    * Adds one vnic edit per migrated vnic, connecting it to this switch through the port group
    * key. A vnic that named a standard port group also adds one removal entry for that port group.
    * Two vnics naming the same port group give two removal entries.
    */
   private static void buildVnicMigrationSpecs(NetworkConfig networkConfig,
         HostUpdateData hostUpdateData,
         String dvsUuid) {
      for (VnicUpdateData vnicUpdateData : hostUpdateData.getVnicsToMigrate()) {
         VirtualNic.Config vnicConfig = new VirtualNic.Config();
         vnicConfig.device = vnicUpdateData.device;
         // Edit, not add, because the vnic already exists on the host and only its connection
         // changes.
         vnicConfig.changeOperation = ConfigChange.Operation.edit.name();

         PortConnection portConnection = new PortConnection();
         portConnection.portgroupKey = vnicUpdateData.dvPortgroupKey;
         portConnection.switchUuid = dvsUuid;
         vnicConfig.spec = new VirtualNic.Specification();
         vnicConfig.spec.distributedVirtualPort = portConnection;
         // always detach the vnic from its standard port group
         vnicConfig.portgroup = StringUtils.EMPTY;
         networkConfig.vnic =
               (VirtualNic.Config[]) ArrayUtils.add(networkConfig.vnic, vnicConfig);

         if (StringUtils.isNotEmpty(vnicUpdateData.standardPortgroup)) {

            // remove old standard port group
            PortGroup.Config pgConfig = new PortGroup.Config();
            pgConfig.changeOperation = ConfigChange.Operation.remove.name();
            pgConfig.spec = new PortGroup.Specification();
            pgConfig.spec.name = vnicUpdateData.standardPortgroup;
            pgConfig.spec.vswitchName = StringUtils.EMPTY;
            pgConfig.spec.policy = new NetworkPolicy();
            pgConfig.spec.vlanId = -1;
            networkConfig.portgroup =
                  (PortGroup.Config[]) ArrayUtils.add(networkConfig.portgroup, pgConfig);
         }
      }

   }

   /**
    * Builds the edit for this switch's proxy on a joining host. The pnic backing comes only from
    * the pnics-to-add map; pnics in the update map are not included. An empty map leaves the
    * backing with no pnic specs added.
    */
   private static HostProxySwitch.Config createHostProxySwitchConfig(HostUpdateData updateData,
         String dvsUuid) {
      HostProxySwitch.Config proxySwitchConfig =
            new HostProxySwitch.Config();

      proxySwitchConfig.uuid = dvsUuid;
      proxySwitchConfig.changeOperation = ConfigChange.Operation.edit.name();
      proxySwitchConfig.spec =
            new HostProxySwitch.Specification();

      HostMember.PnicBacking pnicBacking = new HostMember.PnicBacking();
      populatePnicBacking(updateData.getPnicsToAddMap(), pnicBacking);
      proxySwitchConfig.spec.backing = pnicBacking;

      return proxySwitchConfig;
   }

   /**
    * Appends one pnic spec per map entry, each with its uplink port group key. The uplink port key
    * is set only when the entry names an uplink, so an entry without one leaves that field at its
    * default.
    */
   private static void populatePnicBacking(Map<String, PnicUpdateData> pnicUpdateDataMap,
         HostMember.PnicBacking pnicBacking) {
      for (Entry<String, PnicUpdateData> entry : pnicUpdateDataMap.entrySet()) {
         HostMember.PnicSpec pnicSpec = new HostMember.PnicSpec();
         String device = entry.getKey();
         pnicSpec.pnicDevice = device;
         PnicUpdateData pnicUpdateData = entry.getValue();
         pnicSpec.uplinkPortgroupKey = pnicUpdateData.getPortgroupKey();
         if (pnicUpdateData.getUplink() != null) {
            pnicSpec.uplinkPortKey = pnicUpdateData.getUplink();
         }
         pnicBacking.pnicSpec = (HostMember.PnicSpec[]) ArrayUtils.add(
               pnicBacking.pnicSpec, pnicSpec);
      }
   }

   /**
    * Turns each switch that loses or changes pnics into a config edit. Standard switches get a
    * VirtualSwitch edit that only removes pnics. Proxy switches get removals, then additions, then
    * in-place updates. The edit for this switch is held back and appended after all other proxy
    * edits.
    */
   private static void updateVswitches(HostUpdateData hostUpdateData,
         NetworkConfig networkConfig, String dvsUuid) {
      if (hostUpdateData == null) {
         return;
      }

      HostProxySwitch.Config hpsOfContextDvs = null;

      // The switches we need to update are virtual switches and proxy switches
      VSwitchUpdateData[] vswitchesToUpdate =
            hostUpdateData.getVswitchesToUpdate();
      // getVswitchesToUpdate must return a non-null array; entries that are neither switch type
      // are skipped.
      for (VSwitchUpdateData vSwitchUpdateData : vswitchesToUpdate) {
         if (vSwitchUpdateData.getVswitch() instanceof VirtualSwitch) {
            // Update only the VirtualSwitches. The DVS config update spec is different(HostProxySwitch).
            VirtualSwitch virtualSwitch =
                  (VirtualSwitch) vSwitchUpdateData.getVswitch();

            VirtualSwitch.Config vSwitchConfig =
                  new VirtualSwitch.Config();
            vSwitchConfig.changeOperation = ConfigChange.Operation.edit.name();
            vSwitchConfig.name = virtualSwitch.name;
            // The edit reuses the model's spec object rather than a copy, so the pnic removals
            // below also change the spec held in the host model.
            vSwitchConfig.spec = virtualSwitch.spec;

            for (String pnicDevice : vSwitchUpdateData.getPnicsToRemove()) {
               removePnicFromVswitch(pnicDevice, virtualSwitch, vSwitchConfig.spec);
            }

            networkConfig.vswitch =
                  (VirtualSwitch.Config[]) ArrayUtils.add(networkConfig.vswitch, vSwitchConfig);

         } else if (vSwitchUpdateData.getVswitch() instanceof HostProxySwitch) {
            // Update DVS
            HostProxySwitch proxySwitch =
                  (HostProxySwitch) vSwitchUpdateData.getVswitch();
            HostProxySwitch.Config proxyConfig =
                  new HostProxySwitch.Config();
            proxyConfig.changeOperation = ConfigChange.Operation.edit.name();
            proxyConfig.uuid = proxySwitch.dvsUuid;
            // A fresh spec is made, but it shares the model's backing object. Adding or removing
            // pnics therefore replaces the pnicSpec array on that shared backing. If the model has
            // no spec, the backing stays null and the add, update and remove helpers leave it
            // untouched.
            proxyConfig.spec = new HostProxySwitch.Specification();
            if (proxySwitch.spec != null) {
               proxyConfig.spec.backing = proxySwitch.spec.backing;
            }

            // Removal runs before addition. A pnic that moves between uplinks of the same switch
            // is dropped first and then added back with its new port group.
            for (String pnicDevice : vSwitchUpdateData.getPnicsToRemove()) {
               removePnicFromProxySwitch(pnicDevice, proxyConfig.spec);
            }
            for (Entry<String, PnicUpdateData> pnicEntry : vSwitchUpdateData.getPnicsToAdd().entrySet()) {
               String pnicDevice = pnicEntry.getKey();
               PnicUpdateData pnicUpdateData = pnicEntry.getValue();
               if (pnicUpdateData != null) {
                  addPnicToProxySwitch(pnicDevice,
                        pnicUpdateData.getPortgroupKey(), pnicUpdateData.getUplink(), proxyConfig.spec);
               }
            }
            for (Entry<String, PnicUpdateData> pnicEntry : vSwitchUpdateData.getPnicsToUpdate().entrySet()) {
               String pnicDevice = pnicEntry.getKey();
               PnicUpdateData pnicUpdateData = pnicEntry.getValue();
               if (pnicUpdateData != null) {
                  updateProxySwitchPnic(
                        pnicDevice, pnicUpdateData.getPortgroupKey(),
                        pnicUpdateData.getUplink(), proxyConfig.spec);
               }
            }

            // Holding this switch's edit until after the loop keeps it last among the proxy edits,
            // whatever order the switches come in.
            if (proxyConfig.uuid != null && proxyConfig.uuid.equals(dvsUuid)) {
               // The config of the context DVS is put last
               hpsOfContextDvs = proxyConfig;
            } else {
               networkConfig.proxySwitch =
                     (HostProxySwitch.Config[]) ArrayUtils.add(networkConfig.proxySwitch, proxyConfig);
            }
         }
      }

      if (hpsOfContextDvs != null) {
         networkConfig.proxySwitch =
               (HostProxySwitch.Config[]) ArrayUtils.add(networkConfig.proxySwitch,
                     hpsOfContextDvs);
      }
   }

   /**
    * Appends one pnic spec only when the backing is a PnicBacking. Any other backing type, or a
    * null spec, is left unchanged. The uplink port key is set only when an uplink is given.
    */
   private static void addPnicToProxySwitch(String pnicDevice, String uplinkPortgroupKey, String dvUplink,
         HostProxySwitch.Specification spec) {
      if (spec != null && spec.backing instanceof HostMember.PnicBacking) {
         HostMember.PnicBacking pnicBacking = (HostMember.PnicBacking) spec.backing;
         HostMember.PnicSpec pnicSpec = new HostMember.PnicSpec();
         pnicSpec.pnicDevice = pnicDevice;
         pnicSpec.uplinkPortgroupKey = uplinkPortgroupKey;
         if (dvUplink != null) {
            pnicSpec.uplinkPortKey = dvUplink;
         }
         pnicBacking.pnicSpec =
               (HostMember.PnicSpec[]) ArrayUtils.add(pnicBacking.pnicSpec, pnicSpec);
      }
   }

   /**
    * Rewrites the uplink of every existing pnic spec whose device matches. Unlike the add path,
    * the uplink port key is overwritten even with null. The backing's pnicSpec array and each
    * spec's device must be non-null.
    */
   private static void updateProxySwitchPnic(String pnicDevice, String uplinkPortgroupKey, String dvUplink,
         HostProxySwitch.Specification spec) {
      if (spec != null && spec.backing instanceof HostMember.PnicBacking) {
         HostMember.PnicBacking pnicBacking = (HostMember.PnicBacking) spec.backing;
         for (HostMember.PnicSpec pnicSpec : pnicBacking.pnicSpec) {
            if (pnicSpec.pnicDevice.equals(pnicDevice)) {
               pnicSpec.uplinkPortgroupKey = uplinkPortgroupKey;
               pnicSpec.uplinkPortKey = dvUplink;
            }
         }
      }
   }

   /**
    * Removes the first pnic spec whose device matches and then stops, so any later duplicates
    * stay. The backing is cast without a type check, so spec must be non-null and its backing, if
    * set, a PnicBacking.
    */
   private static void removePnicFromProxySwitch(String pnicDevice,
         com.vmware.vim.binding.vim.host.HostProxySwitch.Specification spec) {
      HostMember.PnicBacking pnicBacking = (HostMember.PnicBacking) spec.backing;
      if (pnicBacking == null || pnicBacking.pnicSpec == null) {
         return;
      }

      for (HostMember.PnicSpec pnicSpec : pnicBacking.pnicSpec) {
         if (pnicSpec.pnicDevice != null && pnicDevice != null &&
               pnicSpec.pnicDevice.equals(pnicDevice)) {
            pnicBacking.pnicSpec = (HostMember.PnicSpec[]) ArrayUtils.removeElement(pnicBacking.pnicSpec, pnicSpec);
            return;
         }
      }
   }

   /**
    * Finds the first pnic key on the standard switch that ends with the device name. It then
    * removes the device from the bond bridge and from the teaming order, and returns after that
    * one match. A device with no matching key leaves the spec unchanged. The bridge must be a
    * BondBridge and the policy non-null.
    */
   private static void removePnicFromVswitch(String pnicDevice, VirtualSwitch virtualSwitch,
         VirtualSwitch.Specification spec) {
      if (virtualSwitch == null || virtualSwitch.pnic == null) {
         return;
      }

      for (String nicKey : virtualSwitch.pnic) {
         if (StringUtils.endsWith(nicKey, pnicDevice)) {
            VirtualSwitch.BondBridge bridge = (VirtualSwitch.BondBridge) spec.bridge;
            bridge.nicDevice = (String[]) ArrayUtils.removeElement(bridge.nicDevice, pnicDevice);

            // A bridge left with no devices is cleared, rather than kept with an empty device
            // list.
            if (bridge.nicDevice != null && bridge.nicDevice.length == 0) {
               spec.bridge = null;
            }

            NetworkPolicy.NicTeamingPolicy nicTeaming = spec.policy.nicTeaming;
            if (nicTeaming != null && nicTeaming.nicOrder != null ) {
               // remove from active array
               boolean activePnicRemoved = false;
               if (nicTeaming.nicOrder.activeNic != null) {
                  // removeElement always returns a new array, even when the element is absent, so
                  // a change in length is the only sign the device was really there. Only the
                  // first occurrence is removed.
                  int originalActiveNicArrayLength = nicTeaming.nicOrder.activeNic.length;
                  String[] updatedActiveNicArray = (String[]) ArrayUtils.removeElement(nicTeaming.nicOrder.activeNic, pnicDevice);
                  activePnicRemoved = originalActiveNicArrayLength != updatedActiveNicArray.length;
                  if (activePnicRemoved) {
                     // actual active pnic removed
                     nicTeaming.nicOrder.activeNic = updatedActiveNicArray;
                  }
               }

               // A pnic sits in either the active or the standby list, so standby is checked only
               // when active had no match. For example, with active [vmnic0] and standby [vmnic1],
               // removing vmnic1 leaves active as is and standby empty.
               if (!activePnicRemoved) {
                  // If there is change in the active array, no point checking in standby
                  if (nicTeaming.nicOrder.standbyNic != null) {
                     int originalStandbyNicArrayLength = nicTeaming.nicOrder.standbyNic.length;
                     String[] updatedStandbyNicArray = (String[]) ArrayUtils.removeElement(nicTeaming.nicOrder.standbyNic, pnicDevice);
                     if (originalStandbyNicArrayLength != updatedStandbyNicArray.length) {
                        // actual standby pnic removed
                        nicTeaming.nicOrder.standbyNic = updatedStandbyNicArray;
                     }
                  }
               }

               // Emptied lists become null. If both end up null the whole order is cleared. In the
               // example above, standby becomes null while active [vmnic0] keeps the order in
               // place.
               if (nicTeaming.nicOrder.activeNic != null && nicTeaming.nicOrder.activeNic.length == 0) {
                  nicTeaming.nicOrder.activeNic = null;
               }

               if (nicTeaming.nicOrder.standbyNic != null && nicTeaming.nicOrder.standbyNic.length == 0) {
                  nicTeaming.nicOrder.standbyNic = null;
               }

               if (nicTeaming.nicOrder.activeNic == null && nicTeaming.nicOrder.standbyNic == null) {
                  nicTeaming.nicOrder = null;
               }
            }

            return;
         }
      }
   }

   /**
    * Wraps each non-null model that has a provider in a HostData, keyed by the provider's string
    * form. A repeated provider keeps only the last model.
    */
   private static Map<String, HostData> createHostDataMap(HostNetworkModel[] hostNetworkModels) {
      Map<String, HostData> hostDataMap = new HashMap<String, HostData>();
      for (HostNetworkModel hostNetworkModel : hostNetworkModels) {
         if (hostNetworkModel != null && hostNetworkModel.provider != null) {
            HostData hostData = new HostData(hostNetworkModel);
            hostDataMap.put(hostNetworkModel.provider.toString(), hostData);
         }
      }

      return hostDataMap;
   }

   /**
    * Makes an empty HostUpdateData for each model that has a provider, keyed the same way as the
    * HostData map. The provider is cast to a reference, so any other provider type fails here.
    */
   private static Map<String, HostUpdateData> createHostUpdateDataMap(
         HostNetworkModel[] hostNetworkModels) {
      Map<String, HostUpdateData> hostUpdateDataMap = new HashMap<String, HostUpdateData>();
      for (HostNetworkModel hostNetworkModel : hostNetworkModels) {
         if (hostNetworkModel == null || hostNetworkModel.provider == null) {
            continue;
         }
         ManagedObjectReference hostRef = (ManagedObjectReference) hostNetworkModel.provider;
         HostUpdateData hostUpdateData = new HostUpdateData(hostRef);
         hostUpdateDataMap.put(hostRef.toString(), hostUpdateData);
      }
      return hostUpdateDataMap;
   }

   /**
    * Sorts each pnic assignment into an update, a removal or an addition on its host's update
    * data. Assignments for hosts not in the map are ignored.
    */
   private static void applyPnicAssignments(
         PnicAssignmentSpec[] pnicAssignmentSpecs, Map<String, HostUpdateData> hostUpdateDataMap) {
      if (pnicAssignmentSpecs == null) {
         return;
      }

      for (PnicAssignmentSpec pnicAssignmentSpec : pnicAssignmentSpecs) {
         if (pnicAssignmentSpec == null) {
            continue;
         }

         HostUpdateData hostUpdateData = hostUpdateDataMap.get(pnicAssignmentSpec.host.toString());
         if (hostUpdateData == null){
            continue;
         }

         // A reassigned pnic counts as an update even if its port group key is null. Only for
         // pnics that are not reassigned does a null key mean removal. For example, a spec with
         // isPnicReassigned false and a null uplinkPortgroupKey removes the pnic.
         if (pnicAssignmentSpec.isPnicReassigned) {
            hostUpdateData.updatePnic(pnicAssignmentSpec.pnicDevice,
                  pnicAssignmentSpec.uplinkPortgroupKey, pnicAssignmentSpec.uplink);
         } else {
            // check for removal
            if (pnicAssignmentSpec.uplinkPortgroupKey == null) {
               hostUpdateData.removePnic(pnicAssignmentSpec.pnicDevice);
            } else {
               hostUpdateData.addPnic(pnicAssignmentSpec.pnicDevice,
                     pnicAssignmentSpec.uplinkPortgroupKey,
                     pnicAssignmentSpec.uplink);
            }
         }
      }
   }

   /**
    * Records each vnic migration on its host's update data, with the target port group's key
    * resolved from the map. Assignments for unknown hosts are ignored.
    */
   private static void applyVnicAssignments(
         VnicAssignmentSpec[] vnicAssignmentSpecs, Map<String, HostUpdateData> hostUpdateDataMap,
         Map<ManagedObjectReference, String> portgroupRefToKeyMap) {
      if (vnicAssignmentSpecs == null) {
         return;
      }

      for (VnicAssignmentSpec vnicAssignmentSpec : vnicAssignmentSpecs) {
         if (vnicAssignmentSpec == null ) {
            continue;
         }

         HostUpdateData hostUpdateData = hostUpdateDataMap.get(vnicAssignmentSpec.host.toString());
         if (hostUpdateData == null) {
            continue;
         }
         // If the port group reference has no key in the map, a null key is recorded and later
         // ends up in the vnic's port connection.
         hostUpdateData.migrateVnic(vnicAssignmentSpec.vnicDevice,
               portgroupRefToKeyMap.get(vnicAssignmentSpec.distributedPortgroupRef),
               vnicAssignmentSpec.standardPortgroupName);
      }
   }
}
