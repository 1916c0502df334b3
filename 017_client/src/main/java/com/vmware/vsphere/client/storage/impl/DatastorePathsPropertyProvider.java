/*
 * Counts the multipath paths that one host has to the disk extents behind a VMFS datastore,
 * splitting the count into total, dead ("broken") and disabled paths. getPathCount resolves the
 * datastore's VMFS volume and the host's storage system, indexes the host's SCSI LUNs by key, and
 * handles each extent one of two ways. If the extent has a multipath logical unit, its paths carry
 * their own state. Otherwise the extent's plug-store topology device is found and each path's
 * state is looked up by name in the multipath state info, which is fetched lazily. Both routes
 * count through updatePathsCount and share one set of path keys, so a path is counted once even
 * when it serves several extents.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.MultipathInfo;
import com.vmware.vim.binding.vim.host.MultipathStateInfo;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.ScsiDisk;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.storage.PathCountInfo;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * This class contains getter methods for datastore path properties
 */
public class DatastorePathsPropertyProvider implements PropertyProviderBean {

   private static final String RESOURCE_BUNDLE_NAME = "StorageService";
   /**
    * Sentinel put into all three counts when nothing can be computed, so that a non-VMFS datastore
    * reads differently from a VMFS datastore with zero paths.
    */
   private static final int INVALID_NUMBER_OF_PATHS = -1;

   /**
    * Returns the path count for a datastore and host
    */
   @SuppressWarnings("unused")
   @type("Datastore")
   public PathCountInfo getPathCount(ManagedObjectReference dsRef,
         ManagedObjectReference hostRef) throws Exception {
      PathCountInfo result = new PathCountInfo();
      // The counts stay at -1 only when the datastore has no VMFS volume; an unresolvable
      // datastore or host throws instead of returning.
      initializePathCount(result, INVALID_NUMBER_OF_PATHS);

      VmfsVolume vmfs = getVmfsVolume(dsRef);
      if (vmfs == null) {
         // not a VMFS datastore, so we cannot compute multipath info
         // for it
         return result;
      }

      // Throws IllegalArgumentException with a localized message when the host reference does not
      // resolve to a managed object.
      StorageSystem storageSystem = getStorageSystem(hostRef);
      StorageDeviceInfo storageDeviceInfo =
         storageSystem.getStorageDeviceInfo();
      // Fetched only when an extent has no multipath logical unit, and then kept for the later
      // extents.
      MultipathStateInfo multipathStateInfo = null;

      Set<String> pathsSet = new HashSet<String>();
      // Topology devices and multipath logical units refer to LUNs by key, so this map turns a key
      // into the LUN and its canonical name without a search.
      Map<String, ScsiLun> scsiLuns = new Hashtable<String, ScsiLun>();
      for (ScsiLun lun : storageDeviceInfo.scsiLun) {
         scsiLuns.put(lun.key, lun);
      }

      // From here on the counts accumulate, so a VMFS datastore whose extents match no paths
      // reports 0 rather than -1.
      initializePathCount(result, 0);
      // Go over each extent, whether it's a LUN or inside a partition
      for (ScsiDisk.Partition partition : vmfs.extent) {
         MultipathInfo.LogicalUnit lu =
            getMPLogicalUnit(storageDeviceInfo, partition.diskName, scsiLuns);

         if (lu == null) {
            if (multipathStateInfo == null) {
               multipathStateInfo = storageSystem.getMultipathStateInfo();
               // If the host gives no state info, only this extent is skipped; the variable stays
               // null, so the next extent without a logical unit asks again.
               if (multipathStateInfo == null) {
                  continue;
               }
            }
            addNonNmpExtentPaths(result, pathsSet, storageDeviceInfo,
                  partition, multipathStateInfo, scsiLuns);
         } else {
            addNmpExtentPaths(lu, result, pathsSet);
         }
      }

      return result;
   }

   /**
    * Helper method for updating the path count info.
    */
   private static void updatePathsCount(PathCountInfo pathCountInfo,
                                        Set<String> pathsSet,
                                        String pathKey,
                                        String state) {
      // The key set spans all extents: two extents on the same LUN with paths p1 and p2 give a
      // total of 2, not 4.
      if (pathsSet.contains(pathKey)) {
         return;
      }
      pathsSet.add(pathKey);
      ++pathCountInfo.totalNumberOfPaths;
      // Only dead and disabled have their own counters; any other state adds to the total only.
      // Example: states active, dead, disabled give total 3, broken 1, disabled 1.
      if (state.equals(MultipathInfo.PathState.dead.toString())) {
         ++pathCountInfo.brokenNumberOfPaths;
      } else if (state.equals(MultipathInfo.PathState.disabled.toString())) {
         ++pathCountInfo.disabledNumberOfPaths;
      }
   }

   /**
    * Returns the vmfs volume
    */
   private VmfsVolume getVmfsVolume(ManagedObjectReference dsRef) throws Exception {
      Datastore ds = (Datastore) ManagedObjectUtil.getManagedObject(dsRef);
      // A reference that does not resolve is a caller error and throws, unlike a non-VMFS
      // datastore, which yields the -1 result.
      if (ds == null) {
         String errorMessage = getLocalizedString("error.invalidDatastore");
         throw new IllegalArgumentException(errorMessage);
      }
      com.vmware.vim.binding.vim.Datastore.Info dsInfo = ds.getInfo();
      // Any other kind of datastore info gives null, which getPathCount treats as "not VMFS".
      if ( !(dsInfo instanceof VmfsDatastoreInfo)) {
         return null;
      }
      return ((VmfsDatastoreInfo) dsInfo).vmfs;
   }

   /**
    * Returns the storage system
    */
   private StorageSystem getStorageSystem(ManagedObjectReference hostRef) throws Exception {
         com.vmware.vim.binding.vim.HostSystem host =
            (com.vmware.vim.binding.vim.HostSystem)
                  ManagedObjectUtil.getManagedObject(hostRef);
         if (host == null) {
            String errorMessage = getLocalizedString("error.invalidHost");
            throw new IllegalArgumentException(errorMessage);
         }
         ConfigManager cfgManager = host.getConfigManager();
         ManagedObjectReference storageSystemRef = cfgManager.getStorageSystem();
         return (StorageSystem) ManagedObjectUtil.getManagedObject(storageSystemRef);
   }

   /**
    * Helper method for adding non-NMP paths.
    */
   private static void addNonNmpExtentPaths(
         PathCountInfo pathCountInfo, Set<String> pathsSet,
         StorageDeviceInfo storageDeviceInfo,
         ScsiDisk.Partition partition,
         MultipathStateInfo multipathStateInfo,
         Map<String, ScsiLun> scsiLuns) {

      // Linear search for the first topology device whose LUN's canonical name equals the extent's
      // disk name.
      PlugStoreTopology.Device pstDevice = null;
      for (PlugStoreTopology.Device device :
         storageDeviceInfo.plugStoreTopology.device) {
         ScsiLun lun = scsiLuns.get(device.lun);
         if (lun != null && lun.canonicalName.equals(partition.diskName)) {
            pstDevice = device;
            break;
         }
      }
      // No matching device means this extent adds no paths.
      if (pstDevice == null) {
         return;
      }

      // Find all the paths for the LUN and update the counts of paths by their state
      for (String pathKey : pstDevice.path) {
         // Each path key of the device is matched to its topology path entry, whose name is then
         // used to find the state, because the state info is keyed by path name while the shared
         // set uses the topology key.
         for (PlugStoreTopology.Path plugPath : storageDeviceInfo.plugStoreTopology.path) {
            if (pathKey.equals(plugPath.key)) {
               MultipathStateInfo.Path multiPath = findMultipath(multipathStateInfo, plugPath.name);
               if (multiPath != null) {
                  updatePathsCount(pathCountInfo, pathsSet, plugPath.key, multiPath.pathState);
               }
               // The search stops at the first matching key whether or not a state was found, so a
               // path with no state entry is not counted.
               break;
            }
         }
      }
   }

   /**
    * Helper method for adding NMP paths.
    */
   private static void addNmpExtentPaths(MultipathInfo.LogicalUnit lu,
                                         PathCountInfo pathCountInfo,
                                         Set<String> pathsSet) {
      // Update the count of paths by their state
      for (MultipathInfo.Path path : lu.path) {
         // The state field is preferred over pathState; a path with both null is not counted at
         // all.
         if (path.state != null) {
            updatePathsCount(pathCountInfo, pathsSet, path.key, path.state);
         } else if (path.pathState != null) {
            updatePathsCount(pathCountInfo, pathsSet, path.key, path.pathState);
         }
      }
   }

   /**
    * Helper method for finding multipath info for a pathName
    */
   private static MultipathStateInfo.Path findMultipath(MultipathStateInfo multiPathStateInfo,
                                                        String pathName) {
      // Linear search by name; returns the first match, or null when no path has that name.
      for (MultipathStateInfo.Path path: multiPathStateInfo.path) {
         if (path.name.equals(pathName)) {
            return path;
         }
      }
      return null;
   }

   /**
    * Helper method for initializing the path count info
    */
   private static void initializePathCount(PathCountInfo pathCountInfo, int initialValue) {
      pathCountInfo.totalNumberOfPaths = initialValue;
      pathCountInfo.brokenNumberOfPaths = initialValue;
      pathCountInfo.disabledNumberOfPaths = initialValue;
   }

   /**
    * Helper method for finding a multipath LUN..
    */
   private static MultipathInfo.LogicalUnit getMPLogicalUnit(StorageDeviceInfo deviceInfo,
                                                             String scsiDiskName,
                                                             Map<String, ScsiLun> scsiLuns) {
      // A missing disk name or missing multipath data yields null, which sends the extent to the
      // topology-based fallback.
      if (scsiDiskName == null ||
          deviceInfo.multipathInfo == null || deviceInfo.multipathInfo.lun == null) {
         return null;
      }
      for (MultipathInfo.LogicalUnit lu : deviceInfo.multipathInfo.lun) {
         ScsiLun lun = scsiLuns.get(lu.lun);
         if (lun != null && scsiDiskName.equals(lun.canonicalName)) {
            return lu;
         }
      }
      return null;
   }

   /**
    * Looks up the key in the "StorageService" bundle through this class's class loader; the text
    * becomes the IllegalArgumentException message.
    */
   private String getLocalizedString(String key) {
      return ResourceUtil.getString(
              RESOURCE_BUNDLE_NAME,
              key,
              this.getClass().getClassLoader());
   };
}
