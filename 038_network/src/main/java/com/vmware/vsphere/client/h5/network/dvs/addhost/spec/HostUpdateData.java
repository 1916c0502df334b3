package com.vmware.vsphere.client.h5.network.dvs.addhost.spec;

import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Collects pending pnic and vnic changes for one host, then groups them into per-switch
 * VSwitchUpdateData.
 */
class HostUpdateData {

   private ManagedObjectReference _hostRef;

   private Map<String, PnicUpdateData> _pnicsToAdd;

   private List<String> _pnicsToRemove;
   private Map<String, PnicUpdateData> _pnicsToUpdate;

   private Map<Object, VSwitchUpdateData> _vswitchesToUpdate;
   private List<VnicUpdateData> _vnicsToReassign;

   /**
    * Reflects only the most recent build call, because each build replaces the map.
    */
   public VSwitchUpdateData[] getVswitchesToUpdate() {
      return _vswitchesToUpdate.values()
            .toArray(new VSwitchUpdateData[_vswitchesToUpdate.values().size()]);
   }

   public Map<String, PnicUpdateData> getPnicsToAddMap() {
      return _pnicsToAdd;
   }

   public Map<String, PnicUpdateData> getPnicsToUpdate() {
      return _pnicsToUpdate;
   }

   public List<VnicUpdateData> getVnicsToMigrate() {
      return _vnicsToReassign;
   }

   public ManagedObjectReference getHostRef() {
      return _hostRef;
   }

   public HostUpdateData(ManagedObjectReference hostRef) {
      if (hostRef == null) {
         throw new IllegalArgumentException("hostRef cannot be null");
      }
      _hostRef = hostRef;

      _pnicsToAdd = new HashMap<String, PnicUpdateData>();
      _pnicsToRemove = new ArrayList<String>();
      _pnicsToUpdate = new HashMap<String, PnicUpdateData>();

      _vswitchesToUpdate = new HashMap<Object, VSwitchUpdateData>();
      _vnicsToReassign = new ArrayList<VnicUpdateData>();
   }

   /**
    * standardPortgroup is not checked and may be null or empty.
    */
   public void migrateVnic(String device, String dvPortgroupKey, String standardPortgroup) {
      if (StringUtils.isEmpty(device)) {
         throw new IllegalArgumentException("device cannot be null or empty");
      }
      if (StringUtils.isEmpty(dvPortgroupKey)) {
         throw new IllegalArgumentException("dvPortgroupKey cannot be null or empty");
      }

      // Add vnic
      VnicUpdateData vnicUpdateData = new VnicUpdateData();
      vnicUpdateData.device = device;
      vnicUpdateData.dvPortgroupKey = dvPortgroupKey;
      vnicUpdateData.standardPortgroup = standardPortgroup;
      _vnicsToReassign.add(vnicUpdateData);
   }

   /**
    * A second call for the same device replaces the earlier uplink data.
    */
   public void addPnic(String device, String uplinkPortgroupKey, String uplink) {
      if (StringUtils.isEmpty(device)) {
         throw new IllegalArgumentException("device cannot be null or empty");
      }
      if (StringUtils.isEmpty(uplinkPortgroupKey)) {
         throw new IllegalArgumentException("uplinkPortgroupKey cannot be null or empty");
      }

      _pnicsToAdd.put(device, new PnicUpdateData(uplinkPortgroupKey, uplink));
   }

   public void removePnic(String device) {
      _pnicsToRemove.add(device);
   }

   /**
    * An empty uplinkPortgroupKey throws from the PnicUpdateData constructor.
    */
   public void updatePnic(String device, String uplinkPortgroupKey, String dvUplink) {
      PnicUpdateData updateData = new PnicUpdateData(uplinkPortgroupKey, dvUplink);
      _pnicsToUpdate.put(device, updateData);
   }

   /**
    * Records, for each pnic being added, a removal from the switch it is on now. The additions
    * themselves are not recorded here.
    */
   public void buildVSwitchAndPnicMaps(HostData hostData, String dvsUuid) {
      _vswitchesToUpdate = new HashMap<Object, VSwitchUpdateData>();

      // process added pnics
      for (String pnicDevice : _pnicsToAdd.keySet()) {
         Object vswitch = hostData.getSwitchByPnicDevice(pnicDevice);

         // if vswitch is already a proxy switch related to this DVS then continue
         boolean shouldContinue = false;
         // Only a proxy switch whose dvsUuid equals the target is skipped. With an empty dvsUuid,
         // every pnic currently on a switch gets a removal entry.
         if (vswitch instanceof HostProxySwitch && StringUtils.isNotEmpty(dvsUuid)) {
            HostProxySwitch proxySwitch = (HostProxySwitch) vswitch;
            shouldContinue = proxySwitch.dvsUuid != null && proxySwitch.dvsUuid.equals(dvsUuid)
                  ? true
                  : false;
         }
         if (vswitch != null && shouldContinue) {
            continue;
         }

         // check if there's vswitch, associated with this pnic
         VSwitchUpdateData vSwitchUpdateData = null;
         // A pnic on no switch needs no removal and produces no entry.
         if (vswitch != null) {
            // if there's vswitch check if it has already been added to the
            // map
            // of vswitches to be updated
            vSwitchUpdateData = _vswitchesToUpdate.get(vswitch);

            // if the vswitch hasn't been added yet, add it
            if (vSwitchUpdateData == null) {
               vSwitchUpdateData = new VSwitchUpdateData(vswitch);
               _vswitchesToUpdate.put(vswitch, vSwitchUpdateData);
            }

            // add the pnic to be removed to the vswitch update data
            vSwitchUpdateData.removePnic(pnicDevice);
         }
      }
   }  

   /**
    * Builds the full change set against the host's proxy switch for dvsUuid. This discards any
    * result from buildVSwitchAndPnicMaps.
    */
   public void buildManageHostNetworkConfigUpdateData(String dvsUuid, HostData hostData) {
      _vswitchesToUpdate = new HashMap<Object, VSwitchUpdateData>();

      // With nothing to add, update or remove, the map stays empty.
      if (_pnicsToAdd.size() == 0 && _pnicsToUpdate.size() == 0 && _pnicsToRemove.isEmpty()) {
         return;
      }

      // get proxy switch
      HostProxySwitch proxySwitch = findHostProxySwitch(dvsUuid, hostData);
      // If the host has no proxy switch for this DVS, no changes are produced at all, including
      // removals from other switches.
      if (proxySwitch == null) {
         return;
      }

      // get VSwitchUpdateData for switch
      VSwitchUpdateData proxySwitchUpdateData = getProxySwitchUpdateData(proxySwitch);

      // create vswitch update data for all vswitches related to pnics
      addHostPnicsToDvs(hostData, proxySwitchUpdateData);

      if (proxySwitchUpdateData != null) {
         // add pnics to be removed to VSwitchUpdateData
         for (String pnicDevice : _pnicsToRemove) {
            proxySwitchUpdateData.removePnic(pnicDevice);
         }

         // add pnics to be updated to VSwitchUpdateData
         for (Map.Entry<String, PnicUpdateData> pnicEntry : _pnicsToUpdate.entrySet()) {
            proxySwitchUpdateData.updatePnic(pnicEntry.getKey(), pnicEntry.getValue());
         }
      }
   }

   // Returns the host proxy switch that belongs to the given DVS, or null if none.
   private HostProxySwitch findHostProxySwitch(String dvsUuid, HostData hostData) {
      HostProxySwitch result = null;
      if (dvsUuid == null || hostData == null || ArrayUtils.isEmpty(hostData.getProxySwitches())) {
         return result;
      }

      for (HostProxySwitch hostProxySwitch : hostData.getProxySwitches()) {
         if (hostProxySwitch != null && dvsUuid.equals(hostProxySwitch.dvsUuid)) {
            result = hostProxySwitch;
            break;
         }
      }
      return result;
   }

   // Returns the update data for the proxy switch, creating and registering it if missing.
   private VSwitchUpdateData getProxySwitchUpdateData(HostProxySwitch proxySwitch) {
      VSwitchUpdateData proxySwitchUpdateData = _vswitchesToUpdate.get(proxySwitch);
      if (proxySwitchUpdateData == null) {
         proxySwitchUpdateData = new VSwitchUpdateData(proxySwitch);
         _vswitchesToUpdate.put(proxySwitch, proxySwitchUpdateData);
      }
      return proxySwitchUpdateData;
   }

   /**
    * Each added pnic is removed from its current switch and added to the proxy switch. A pnic
    * already on the proxy switch therefore lands in both lists of the same entry.
    */
   private void addHostPnicsToDvs(HostData hostData, VSwitchUpdateData proxySwitchUpdateData) {
      // create vswitch update data for all vswitches related to pnics
      for (Map.Entry<String, PnicUpdateData> pnicEntry : _pnicsToAdd.entrySet()) {
         String pnicDevice = pnicEntry.getKey();

         // get the vswitch by pnic device
         Object vSwitch = hostData.getSwitchByPnicDevice(pnicDevice);

         if (vSwitch != null) {
            // get the VSwitchUpdateData (if there is)
            VSwitchUpdateData vSwitchUpdateData = _vswitchesToUpdate.get(vSwitch);
            if (vSwitchUpdateData == null) {
               vSwitchUpdateData = new VSwitchUpdateData(vSwitch);
               _vswitchesToUpdate.put(vSwitch, vSwitchUpdateData);
            }
            vSwitchUpdateData.removePnic(pnicDevice);
         }

         if (proxySwitchUpdateData != null) {
            // immediately add the pnic as uplink for the proxy switch
            proxySwitchUpdateData.addPnic(pnicDevice, pnicEntry.getValue());
         }

      }
   }

}
