package com.vmware.vsphere.client.h5.network.dvs.addhost;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.dvs.HostMember;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostPnicData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostPnicHostData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvPortgroupModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsAddHostUplinkData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsHostPnicModel;
import com.vmware.vsphere.client.h5.network.dvs.addhost.util.DvsHostNicModelComparator;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Parses the host items (added to the pnic table) data
 */
public class DvsAddHostPnicParser {

   /**
    * Parse the input pnic/host objects, sort them - first by cluster, then by host. Afterwards build a table model object comprised
    * of rows of type DvsAddManageHostPnicHostData and DvsAddManageHostPnicData. The rows representing DvsAddManageHostPnicHostData are
    * designed to expand and represent a host and all of its related pnics (represented as DvsAddManageHostPnicData)
    *
    * @param hostPnicDataObjects data objects to build the pnic list from.
    * @param isNetworkOffloadSupported Whether network offload is supported.
    * @return table model object for the items added in the pnic table
    */
   public static DvsAddManageHostPnicHostData[] parseHostPnics(
      Collection<DvsHostPnicModel> hostPnicDataObjects,
      DistributedVirtualSwitchManager.PhysicalNicsList[] compatibleHostPnics,
      DistributedVirtualPort[] uplinkPorts, DvsAddHostUplinkData dvsAddHostUplinkData,
      boolean areMemberHosts, boolean isNetworkOffloadSupported) {

      // A null collection gives null, not an empty array, so callers must handle both.
      if (hostPnicDataObjects == null) {
         return null;
      }

      DvsHostPnicModel[] dvsHostPnicModels =
         hostPnicDataObjects
            .toArray(new DvsHostPnicModel[hostPnicDataObjects.size()]);

      Map<String, String> uplinkPortgroupKeyToName =
         createUplinkPortgroupKeyToNameMap(dvsAddHostUplinkData);
      Map<String, DistributedVirtualPort> uplinkPortsMap = createUplinkPortsMap(uplinkPorts);
      String dvsUuid = dvsAddHostUplinkData != null ? dvsAddHostUplinkData.uuid : null;

      // Sorts the array in place before rows are built, so row order follows cluster, host, then
      // pnic order.
      sortHostsAndPnics(dvsHostPnicModels);

      ArrayList<DvsAddManageHostPnicHostData> result =
         new ArrayList<DvsAddManageHostPnicHostData>();

      // Format the array of the compatible host pnics to a map:
      // map<host_ref, map<pnic_device, pnic_dpu_id>>
      Map<String, Map<String, String>> compatibleHostPnicsMap;
      // The compatibility array is read only when offload is supported. Otherwise an empty map
      // leaves every pnic marked not compatible.
      if (isNetworkOffloadSupported) {
         compatibleHostPnicsMap = formatCompatibleHostPnics(compatibleHostPnics);
      } else {
         compatibleHostPnicsMap = new HashMap<>();
      }

      for (DvsHostPnicModel hostPnicModel : dvsHostPnicModels) {
         DvsAddManageHostPnicHostData hostItem = createHostItem(hostPnicModel, areMemberHosts);
         // Hosts without a reference or a name are left out of the table entirely.
         if (hostItem == null) {
            continue;
         }

         // A host with no pnics still gets a row, but its pnics are never set.
         if (!ArrayUtils.isEmpty(hostPnicModel.pnics)) {
            // The moref string form matches the keys built in formatCompatibleHostPnics.
            String hostId = ManagedObjectUtil.morefToString((ManagedObjectReference) hostPnicModel.provider);
            Map<String, DataObject> pnicToSwitchMap =
               createPnicToVswitchMap(hostPnicModel.proxySwitches, hostPnicModel.vswitches);

            ArrayList<DvsAddManageHostPnicData> pnicsList =
               new ArrayList<DvsAddManageHostPnicData>();
            for (PhysicalNic pnic : hostPnicModel.pnics) {
               boolean isPnicNetworkOffloadCompatible = isNetworkOffloadSupported &&
                  compatibleHostPnicsMap.containsKey(hostId) && compatibleHostPnicsMap.get(hostId).containsKey(pnic.device);
               DvsAddManageHostPnicData pnicItem =
                  createPnicItem(pnic, hostPnicModel.opaqueSwitches, pnicToSwitchMap,
                     (ManagedObjectReference) hostPnicModel.provider,
                     dvsUuid, uplinkPortgroupKeyToName, uplinkPortsMap, isPnicNetworkOffloadCompatible);
               // Pnics that createPnicItem rejects are dropped. If every pnic is rejected, the
               // host row gets an empty pnic array.
               if (pnicItem != null) {
                  pnicsList.add(pnicItem);
               }
            }

            hostItem.setPnics(pnicsList.toArray(new DvsAddManageHostPnicData[pnicsList.size()]));
         }

         result.add(hostItem);
      }

      return result.toArray(new DvsAddManageHostPnicHostData[result.size()]);
   }

   /**
    * Format the array of the compatible host pnics to an easy to use map, which is map<host_ref, map<pnic_device, pnic_dpu_id>>
    *
    * Ex:
    *
    * {DistributedVirtualSwitchManager.PhysicalNicsList(host=vim.HostSystem:host-23, physicalNics=[
    *   vim.host.PhysicalNic(key=key-vim.host.PhysicalNic-0, device=vmnic0, dpuId=pnic0003), vim.host.PhysicalNic(key=key-vim.host.PhysicalNic-1, device=vmnic1, dpuId=pnic0003)]),
    * DistributedVirtualSwitchManager.PhysicalNicsList(host=vim.HostSystem:host-35, physicalNics=[
    *   vim.host.PhysicalNic(key=key-vim.host.PhysicalNic-5, device=vmnic5, dpuId=pnic0003)])}
    *
    * The map will look like this:
    *
    * { vim.HostSystem:host-23:
    *      {vmnic0: pnic0003,
    *       vmnic1: pnic0003,
    *      },
    *   vim.HostSystem:host-35:
    *      {vmnic5: pnic0003,
    *      }
    * }
    *
    * @param compatibleHostPnics The array of the compatible host pnics retrieved by invoking a backend API.
    */
   private static Map<String, Map<String, String>> formatCompatibleHostPnics(
      DistributedVirtualSwitchManager.PhysicalNicsList[] compatibleHostPnics) {
      Map<String, Map<String, String>> compatibleHostPnicsMap = new HashMap<>();
      // The outer key is the host moref string and the inner key is the pnic device name. If a
      // host or device appears twice, the later entry replaces the earlier one.
      for (DistributedVirtualSwitchManager.PhysicalNicsList hostPnic : compatibleHostPnics) {
         Map<String, String> compatiblePnicsMap = new HashMap<>();
         compatibleHostPnicsMap.put(ManagedObjectUtil.morefToString(hostPnic.host), compatiblePnicsMap);
         for (PhysicalNic physicalNic : hostPnic.physicalNics) {
            compatiblePnicsMap.put(physicalNic.device, physicalNic.dpuId);
         }
      }

      return compatibleHostPnicsMap;
   }

   /**
    * Sorts the data objects cluster data objects by name.
    * Sorts host data objects by name inside each cluster.
    * Sorts physical nic data objects by name inside each host.
    *
    * @param hostPnicModels host and pnic data objects to sort
    */
   private static void sortHostsAndPnics(DvsHostPnicModel[] hostPnicModels) {

      Arrays.sort(hostPnicModels, new DvsHostNicModelComparator());
      for (DvsHostPnicModel hostPnicModel : hostPnicModels) {
         if (hostPnicModel != null) {
            // Null models are skipped here. Pnic order inside each host follows the device
            // comparison on the "vmnic" prefix.
            sortPnics(hostPnicModel.pnics);
         }
      }
   }

   /**
    * Sort pnics using vmnic sorted comparator
    *
    * @param pnics pnics to sort
    */
   private static void sortPnics(PhysicalNic[] pnics) {
      if (ArrayUtils.isEmpty(pnics)) {
         return;
      }

      Arrays.sort(pnics, new Comparator<PhysicalNic>() {
         @Override
         public int compare(PhysicalNic pnic1, PhysicalNic pnic2) {

            // Null pnics sort ahead of non-null ones.
            if (pnic1 == null) {
               return -1;
            } else if (pnic2 == null) {
               return 1;
            }
            String pnic1Device = pnic1.device;
            String pnic2Device = pnic2.device;
            return NetworkUtil.compareNicDevices(pnic1Device, pnic2Device,
               "vmnic");
         }
      });
   }

   /**
    * Creates and returns row item for a pnic object
    *
    * @param pnic pnic - data object to be transformed into pnic table row item
    * @param opaqueSwitches array of host opaque switches
    * @param pnicToVSwitchMap map containing mapping from pnic.key to host proxy switch/virtual switch. Used to speed up the algorithm.
    * @param hostRef reference to the host where the pnic is contained
    * @return pnic row model object
    */
   private static DvsAddManageHostPnicData createPnicItem(PhysicalNic pnic, OpaqueSwitch[] opaqueSwitches,
      Map<String, DataObject> pnicToVSwitchMap, ManagedObjectReference hostRef, String dvsUuid,
      Map<String, String> uplinkPortgroupKeyToName, Map<String, DistributedVirtualPort> uplinkPortsMap,
      boolean isNetworkOffloadCompatible) {

      // A pnic gets no row when isPnicAttachedToOvs reports it on one of the host's opaque
      // switches, or when it lacks a device or a key.
      if (pnic != null
         && !NetworkUtil.isPnicAttachedToOvs(pnic, opaqueSwitches)
         && !StringUtils.isEmpty(pnic.device)
         && !StringUtils.isEmpty(pnic.key)) {

         DataObject vSwitch = pnicToVSwitchMap.get(pnic.key);
         // These "na" strings are what the row shows for a pnic that is not in use or not mapped
         // to an uplink.
         String inUseBySwitch = NetworkStringUtil.getString("na");
         boolean isAssigned = false;
         boolean isStandardSwitch = false;

         String uplinkPortgroupName = NetworkStringUtil.getString("na");
         String uplinkPortgroupKey = null;

         String uplink = NetworkStringUtil.getString("na");

         if (vSwitch instanceof HostProxySwitch) {
            HostProxySwitch hpSwitch = (HostProxySwitch) vSwitch;
            inUseBySwitch = hpSwitch.dvsName;

            // Uplink details are only filled in when the proxy switch belongs to this switch
            // (uuids equal). A pnic on another distributed switch shows only that switch's name.
            if (StringUtils.isNotEmpty(dvsUuid) && dvsUuid.equals(hpSwitch.dvsUuid)) {
               HostMember.PnicSpec pnicSpec = getPnicSpec(hpSwitch, pnic);
               if (pnicSpec != null) {
                  // The portgroup key is kept even when no name is known for it, in which case the
                  // name stays at the default.
                  uplinkPortgroupKey = pnicSpec.uplinkPortgroupKey;
                  String pgName = uplinkPortgroupKeyToName.get(uplinkPortgroupKey);
                  if (StringUtils.isNotEmpty(pgName)) {
                     uplinkPortgroupName = pgName;
                  }

                  DistributedVirtualPort port = uplinkPortsMap.get(pnicSpec.uplinkPortKey);
                  // isAssigned becomes true only when the pnic's uplink port is found and has a
                  // non-empty name.
                  if (port != null && port.config != null && StringUtils.isNotEmpty(port.config.name)) {
                     uplink = port.config.name;
                     isAssigned = true;
                  }
               }
            }
         } else if (vSwitch instanceof VirtualSwitch) {
            VirtualSwitch virtualSwitch = (VirtualSwitch) vSwitch;
            inUseBySwitch = virtualSwitch.name;
            isStandardSwitch = true;
         }

         DvPortgroupModel dvPortgroupModel = new DvPortgroupModel();
         dvPortgroupModel.name = uplinkPortgroupName;
         dvPortgroupModel.key = uplinkPortgroupKey;

         return new DvsAddManageHostPnicData(pnic.device, inUseBySwitch,
            uplink,
            dvPortgroupModel,
            isAssigned, isStandardSwitch, hostRef, isNetworkOffloadCompatible);
      }

      return null;
   }

   /**
    * Returns the first pnic spec whose device equals the pnic's device. Returns null when the
    * switch spec is missing or its backing is not a pnic backing.
    */
   private static HostMember.PnicSpec getPnicSpec(HostProxySwitch hostProxySwitch, PhysicalNic physicalNic) {
      HostProxySwitch.Specification hostProxySwitchSpec = hostProxySwitch.spec;

      if (hostProxySwitchSpec == null ||
         !(hostProxySwitchSpec.backing instanceof HostMember.PnicBacking)) {
         return null;
      }

      HostMember.PnicBacking pnicBacking = (HostMember.PnicBacking) hostProxySwitchSpec.backing;

      if (ArrayUtils.isEmpty(pnicBacking.pnicSpec)) {
         return null;
      }

      for (HostMember.PnicSpec pnicSpec : pnicBacking.pnicSpec) {
         if (pnicSpec == null || pnicSpec.pnicDevice == null ||
            !(pnicSpec.pnicDevice.equals(physicalNic.device))) {
            continue;
         }

         return pnicSpec;
      }

      return null;
   }

   /**
    * Creates and returns row item for a host object
    *
    * @param hostPnicModel HostPnicModel object to transform into a separate row of the table
    * @param isMemberHost is the host member already.
    * @return host row model object, or null if the model has no valid host reference or name
    */
   private static DvsAddManageHostPnicHostData createHostItem(DvsHostPnicModel hostPnicModel,
      boolean isMemberHost) {
      // The casts of provider in parseHostPnics depend on this instanceof check.
      if (hostPnicModel == null || hostPnicModel.provider == null ||
         !(hostPnicModel.provider instanceof ManagedObjectReference) || StringUtils.isEmpty(hostPnicModel.name)) {

         return null;
      }

      DvsAddManageHostPnicHostData hostItem =
         new DvsAddManageHostPnicHostData((ManagedObjectReference) hostPnicModel.provider,
            hostPnicModel.name, isMemberHost);
      return hostItem;
   }

   /**
    * Portgroups with an empty key are skipped. The stored name may itself be null. With a
    * duplicate key, the last entry wins.
    */
   private static Map<String, String> createUplinkPortgroupKeyToNameMap(DvsAddHostUplinkData
      dvsAddHostUplinkData) {

      Map<String, String> keyToNameMap = new HashMap<>();

      if (dvsAddHostUplinkData == null || ArrayUtils.isEmpty(dvsAddHostUplinkData.uplinkPortgroups)) {
         return keyToNameMap;
      }

      for (DvPortgroupModel dvPortgroupModel : dvsAddHostUplinkData.uplinkPortgroups) {
         if (dvPortgroupModel == null || !StringUtils.isNotEmpty(dvPortgroupModel.key)) {
            continue;
         }

         keyToNameMap.put(dvPortgroupModel.key, dvPortgroupModel.name);
      }

      return keyToNameMap;
   }

   /**
    * Keyed by port key, so pnic specs can be matched by their uplinkPortKey. Ports with an empty
    * key are left out.
    */
   private static Map<String, DistributedVirtualPort> createUplinkPortsMap(DistributedVirtualPort[] uplinkPorts) {
      Map<String, DistributedVirtualPort> result = new HashMap<>();

      if (ArrayUtils.isEmpty(uplinkPorts)) {
         return result;
      }

      for (DistributedVirtualPort port : uplinkPorts) {
         if (port == null || !StringUtils.isNotEmpty(port.key)) {
            continue;
         }

         result.put(port.key, port);
      }

      return result;
   }

   /**
    * Creates and returns map containing mapping from pnic.key to host proxy switch/virtual switch. Used to speed up the algorithm.
    *
    * @param hostProxySwitches host proxy switches data objects to process
    * @param virtualSwitches host virtual switches data objects to process
    * @return map containing mapping from pnic.key to host proxy switch/virtual switch
    */
   private static Map<String, DataObject> createPnicToVswitchMap(HostProxySwitch[] hostProxySwitches,
      VirtualSwitch[] virtualSwitches) {

      Map<String, DataObject> result = new HashMap<String, DataObject>();
      if (hostProxySwitches != null) {
         for (HostProxySwitch hps : hostProxySwitches) {
            if (hps == null || hps.pnic == null) {
               continue;
            }

            for (String pnicKey : hps.pnic) {
               if (StringUtils.isNotEmpty(pnicKey)) {
                  result.put(pnicKey, hps);
               }
            }
         }
      }

      // Standard switches are written after proxy switches. A pnic key listed under both therefore
      // maps to the standard switch, and within one kind the last switch wins.
      if (virtualSwitches != null) {
         for (VirtualSwitch vss : virtualSwitches) {
            if (vss == null || vss.pnic == null) {
               continue;
            }

            for (String pnicKey : vss.pnic) {
               if (StringUtils.isNotEmpty(pnicKey)) {
                  result.put(pnicKey, vss);
               }
            }
         }
      }

      return result;
   }

}
