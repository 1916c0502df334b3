/*
 * Indexes the storage data of one host, held in a StorageDeviceInfo and a MultipathStateInfo, into
 * hash maps so callers can look up devices, paths, adapters, targets, plugins, host bus adapters,
 * SCSI LUNs and multipath logical units by key instead of scanning arrays. The constructor fills
 * every map at once from the device info and skips any section that is null. The multipath state
 * paths are indexed only on the first call to getMultipathStateInfo and kept from then on. The
 * maps are public and mutable, so callers read them directly and share them through one cache
 * instance.
 */
package com.vmware.vsphere.client.storage.util;

import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vim.host.MultipathInfo;
import com.vmware.vim.binding.vim.host.MultipathStateInfo;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;

import java.util.HashMap;

/**
 * We use different sources of information to compile the list of storage
 * devices and their properties. To simplify the logic of obtaining the paths,
 * targets, adapters etc. we create a cache (using HashMaps) so that the objects
 * can be retrieved through their key values.
 *
 */
public class HostStoragePropertyCache {

   public HashMap<String, PlugStoreTopology.Device> pstDevices;
   /**
    * Holds the same devices as pstDevices but keyed by the LUN each device wraps, so a LUN key
    * leads straight to its topology device; if two devices name the same LUN, the one later in the
    * array replaces the earlier one.
    */
   public HashMap<String, PlugStoreTopology.Device> lunDevices;
   public HashMap<String, PlugStoreTopology.Path> pstPaths;
   public HashMap<String, PlugStoreTopology.Adapter> pstAdapters;
   public HashMap<String, PlugStoreTopology.Target> pstTargets;
   public HashMap<String, PlugStoreTopology.Plugin> pstPlugins;

   public HashMap<String, HostBusAdapter> hostBusAdapters;

   public HashMap<String, ScsiLun> luns;
   public HashMap<String, MultipathInfo.LogicalUnit> lunLogicalUnits;

   public StorageDeviceInfo storageDeviceInfo;
   public MultipathStateInfo multipathStateInfo;
   /**
    * Stays null until the first call to getMultipathStateInfo, which builds it; a null value here
    * means the map has not been built yet.
    */
   private HashMap<String, MultipathStateInfo.Path> multipathStateInfoPaths = null;

   public HostStoragePropertyCache(StorageDeviceInfo deviceInfo,
                                   MultipathStateInfo pathStateInfo) {
      pstDevices = new HashMap<String, PlugStoreTopology.Device>();
      lunDevices = new HashMap<String, PlugStoreTopology.Device>();
      pstPaths = new HashMap<String, PlugStoreTopology.Path>();
      pstAdapters = new HashMap<String, PlugStoreTopology.Adapter>();
      pstTargets = new HashMap<String, PlugStoreTopology.Target>();
      pstPlugins = new HashMap<String, PlugStoreTopology.Plugin>();
      hostBusAdapters = new HashMap<String, HostBusAdapter>();
      luns = new HashMap<String, ScsiLun>();
      lunLogicalUnits = new HashMap<String, MultipathInfo.LogicalUnit>();
      storageDeviceInfo = deviceInfo;
      multipathStateInfo = pathStateInfo;

      // Each topology section is checked on its own, so a topology that has devices but no paths
      // still fills pstDevices and leaves pstPaths empty.
      if (deviceInfo.plugStoreTopology != null
               && deviceInfo.plugStoreTopology.device != null) {
         for (PlugStoreTopology.Device device : deviceInfo.plugStoreTopology.device) {
            pstDevices.put(device.key, device);
            lunDevices.put(device.lun, device);
         }
      }
      if (deviceInfo.plugStoreTopology != null
               && deviceInfo.plugStoreTopology.path != null) {
         for (PlugStoreTopology.Path path : deviceInfo.plugStoreTopology.path) {
            pstPaths.put(path.key, path);
         }
      }
      if (deviceInfo.plugStoreTopology != null
               && deviceInfo.plugStoreTopology.adapter != null) {
         for (PlugStoreTopology.Adapter adapter : deviceInfo.plugStoreTopology.adapter) {
            pstAdapters.put(adapter.key, adapter);
         }
      }
      // Host bus adapters are read from deviceInfo itself rather than from the plug-store
      // topology, so this map is filled even when the topology is null.
      if (deviceInfo.hostBusAdapter != null) {
         for (HostBusAdapter adapter : deviceInfo.hostBusAdapter) {
            hostBusAdapters.put(adapter.key, adapter);
         }
      }
      if (deviceInfo.plugStoreTopology != null
               && deviceInfo.plugStoreTopology.target != null) {
         for (PlugStoreTopology.Target target : deviceInfo.plugStoreTopology.target) {
            pstTargets.put(target.key, target);
         }
      }
      if (deviceInfo.plugStoreTopology != null
               && deviceInfo.plugStoreTopology.plugin != null) {
         for (PlugStoreTopology.Plugin plugin : deviceInfo.plugStoreTopology.plugin) {
            pstPlugins.put(plugin.key, plugin);
         }
      }
      if (deviceInfo.scsiLun != null) {
         for (ScsiLun lun : deviceInfo.scsiLun) {
            luns.put(lun.key, lun);
         }
      }
      // Keyed by the logical unit's lun field, like lunDevices, rather than by the logical unit's
      // own key.
      if (deviceInfo.multipathInfo != null && deviceInfo.multipathInfo.lun != null) {
         for (MultipathInfo.LogicalUnit logicalUnit : deviceInfo.multipathInfo.lun) {
            lunLogicalUnits.put(logicalUnit.lun, logicalUnit);
         }
      }
   }

   /**
    * Returns the multipath state paths keyed by path name, building the map on the first call and
    * returning that same instance afterwards, so a later change to multipathStateInfo is not
    * picked up. With no state info or no paths, an empty map is cached and returned.
    */
   public HashMap<String, MultipathStateInfo.Path> getMultipathStateInfo() {
      if (multipathStateInfoPaths != null) {
         return multipathStateInfoPaths;
      }
      // The map is assigned before the null check so that an empty result is cached as well and
      // the check is not repeated on later calls.
      multipathStateInfoPaths = new HashMap<String, MultipathStateInfo.Path>();
      if (multipathStateInfo == null || multipathStateInfo.path == null) {
         return multipathStateInfoPaths;
      }
      for (MultipathStateInfo.Path multiStatePath : multipathStateInfo.path) {
         multipathStateInfoPaths.put(multiStatePath.name, multiStatePath);
      }

      return multipathStateInfoPaths;
   }

   /**
    * Finds the plug-store adapter whose adapter field equals the given host bus adapter key by
    * scanning every cached adapter, because pstAdapters is keyed by the topology's own adapter
    * key. Returns the first match in hash-map order, or null when nothing matches or the map is
    * empty.
    */
   public PlugStoreTopology.Adapter getPstAdapterFromHbaKey(String sourceAdapter) {
      for (PlugStoreTopology.Adapter pstAdapter : pstAdapters.values()) {
         if(pstAdapter.adapter.equals(sourceAdapter)) {
            return pstAdapter;
         }
      }

      return null;
   }

}
