/*
 * Indexes a host's network configuration, taken from a HostNetworkModel, so that a physical NIC
 * device name leads to the standard virtual switch or host proxy switch that uses it. The
 * constructor builds the whole map once and keeps the network system reference and proxy switch
 * array beside it. After that, every method only reads. Switches list their NICs by key rather
 * than by device name, so each key is matched to a device name by suffix.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.spec;

import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

class HostData {

   /**
    * Values are VirtualSwitch or HostProxySwitch instances, so callers must check the type before
    * using a result.
    */
   private Map<String, Object> _pnicToSwitchMap;
   private ManagedObjectReference _networkSystemRef;
   private HostProxySwitch[] _hostProxySwitches;

   public HostData(HostNetworkModel hostNetworkModel) {
      if (hostNetworkModel == null) {
         throw new IllegalArgumentException("hostNetworkModel cannot be null!");
      }
      _networkSystemRef = hostNetworkModel.networkSystem;
      _hostProxySwitches = hostNetworkModel.proxySwitch;
      _pnicToSwitchMap = createPnicToSwitchMap(hostNetworkModel);
   }

   public Object getSwitchByPnicDevice(String pnicDevice) {
      return _pnicToSwitchMap.get(pnicDevice);
   }

   public ManagedObjectReference getNetworkSystem() {
      return _networkSystemRef;
   }

   public HostProxySwitch[] getProxySwitches() {
      return _hostProxySwitches;
   }

   /**
    * Standard switches are processed before proxy switches, so a device listed by both ends up
    * mapped to the proxy switch, because the later put overwrites the earlier one.
    */
   private Map<String, Object> createPnicToSwitchMap(HostNetworkModel hostNetworkModel) {
      Map<String, Object> pnicToSwitchMap = new HashMap<String, Object>();
      Map<String, PhysicalNic> pnicDeviceMap = createPnicDeviceMap(hostNetworkModel.pnic);

      // populate map for virtual switches
      if (hostNetworkModel.vswitch != null) {
         for (VirtualSwitch virtualSwitch : hostNetworkModel.vswitch) {
            if (virtualSwitch != null && virtualSwitch.pnic != null) {
               for (String pnicKey : virtualSwitch.pnic) {
                  // A key whose end matches no known device yields null, and addPnic then skips
                  // it; for example, a key ending in "vmnic1" maps to device "vmnic1".
                  String pnicDevice = findPnicDeviceByKey(pnicKey, pnicDeviceMap.keySet());
                  addPnic(pnicDevice, pnicToSwitchMap, pnicDeviceMap, virtualSwitch);
               }
            }
         }
      }

      // populate map for proxy switches
      if (hostNetworkModel.proxySwitch != null) {
         for (HostProxySwitch proxySwitch : hostNetworkModel.proxySwitch) {
            if (proxySwitch.pnic != null) {
               for (String pnicKey : proxySwitch.pnic) {
                  String pnicDevice = findPnicDeviceByKey(pnicKey, pnicDeviceMap.keySet());
                  addPnic(pnicDevice, pnicToSwitchMap, pnicDeviceMap, proxySwitch);
               }
            }
         }
      }

      return pnicToSwitchMap;
   }

   private void addPnic(String pnicDevice, Map<String, Object> pnicToSwitchMap,
         Map<String, PhysicalNic> pnicDeviceMap, Object virtualSwitch) {
      // The stored key is pnic.device, which equals pnicDevice because the device map is keyed by
      // device name.
      if (pnicDevice != null) {
         PhysicalNic pnic = pnicDeviceMap.get(pnicDevice);
         if (pnic != null && StringUtils.isNotEmpty(pnic.device)) {
            pnicToSwitchMap.put(pnic.device, virtualSwitch);
         }
      }
   }

   /**
    * Scans the device names in set iteration order and returns the first one the key ends with, or
    * null for a null key or an empty set.
    */
   private String findPnicDeviceByKey(String pnicKey, Set<String> pnicDevices) {
      if (pnicKey == null || pnicDevices == null || pnicDevices.isEmpty()) {
         return null;
      }

      for (String pnicDevice : pnicDevices) {
         if (StringUtils.endsWith(pnicKey, pnicDevice)) {
            return pnicDevice;
         }
      }
      return null;
   }

   /**
    * Null entries and entries with an empty device name are dropped, and a later NIC with the same
    * device name replaces the earlier one.
    */
   private Map<String, PhysicalNic> createPnicDeviceMap(PhysicalNic[] physicalNics) {
      Map<String, PhysicalNic> pnicDeviceMap = new HashMap<String, PhysicalNic>();
      if (physicalNics != null) {
         for (PhysicalNic physicalNic : physicalNics) {
            if (physicalNic != null && StringUtils.isNotEmpty(physicalNic.device)) {
               pnicDeviceMap.put(physicalNic.device, physicalNic);
            }
         }
      }
      return pnicDeviceMap;
   }
}
