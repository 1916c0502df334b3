package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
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
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.storage.PathCountInfo;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Provides datastore property ('pathCount') that returns a datastore broken
 * and disabled paths count.
 */
public class DatastorePathsPropertyProvider implements PropertyProviderBean
{
   private static final String RESOURCE_BUNDLE_NAME = "StorageService";
   private static final int    INVALID_NUMBER_OF_PATHS = -1;

   /**
    * Counts for the datastore's paths as seen from the given host. All three counts stay at -1
    * when the datastore is not VMFS; otherwise they start at 0.
    */
   @type("Datastore")
   public PathCountInfo getPathCount(ManagedObjectReference dsRef,
         ManagedObjectReference hostRef) throws Exception
   {
      PathCountInfo result = new PathCountInfo();

      // An invalid value for paths count
      initializePathCount(result, INVALID_NUMBER_OF_PATHS);

      // Get the VMFS volume
      VmfsVolume vmfs = getVmfsVolume(dsRef);
      if (vmfs == null) {
         // In case the datastore is not VMFS
         // return the invalid value
         return result;
      }

      // Get the datastore's host storage system
      StorageSystem storageSystem = getStorageSystem(hostRef);
      // getVmfsVolume and getStorageSystem throw IllegalArgumentException with a localized message
      // when the datastore or host cannot be resolved.
      StorageDeviceInfo storageDeviceInfo = storageSystem.getStorageDeviceInfo();
      MultipathStateInfo multipathStateInfo = null;

      // Used to filter duplicate paths in case of multiple extent VMFS
      Set<String> pathsSet = new HashSet<String>();

      // Create key to LUN mapping
      Hashtable<String, ScsiLun> scsiLuns = new Hashtable<String, ScsiLun>();
      // Key-to-LUN map so extent disk names can be matched through each LUN's canonical name.
      for(ScsiLun lun : storageDeviceInfo.scsiLun) {
         scsiLuns.put(lun.key, lun);
      }

      // Initialize paths count. This will indicate that the datastore is
      // VMFS as it is the first time the pathsResult returns valid result
      initializePathCount(result, 0);

      // Iterate through all the partitions that does the datastore
      // span over
      for (ScsiDisk.Partition partition : vmfs.extent) {
         // Try getting the Logical Unit for multi path disks
         MultipathInfo.LogicalUnit lu = getMPLogicalUnit(storageDeviceInfo,
                                             partition.diskName, scsiLuns);

         // Handle the paths for the partition differently depending on
         // the type of multipathing
         if (lu == null) {
            // Multi Path state information has to be retrieved only if
            // there are non-NMP paths
            if (multipathStateInfo == null) {
               // Fetched once and reused for later extents. If it is null the extent is skipped,
               // and because it stays null it is fetched again for the next non-NMP extent.
               multipathStateInfo = storageSystem.getMultipathStateInfo();
               // MultipathStateInfo can be null as there can be paths
               // for which there is no multipathing information
               if (multipathStateInfo == null) {
                  continue;
               }
            }
            addNonNmpExtentPaths(result, pathsSet, storageDeviceInfo, partition,
                                 multipathStateInfo, scsiLuns);
         } else {
            // For Native MultiPath add the paths and their health states
            // as they're retrieved from the MultipathInfo.LogicalUnit
            // class
            addNmpExtentPaths(lu, result, pathsSet);
         }
      }

      return result;
   }

   /**
    * Each path key is counted once across all extents. Total always grows; broken only for dead,
    * disabled only for disabled. Example: A dead, B active, A again from a second extent gives
    * total 2, broken 1, disabled 0.
    */
   private static void updatePathsCount(PathCountInfo pathCountInfo,
                                        Set<String> pathsSet,
                                        String pathKey,
                                        String state) {
      if (pathsSet.contains(pathKey)) {
         return;
      }

      pathsSet.add(pathKey);
      pathCountInfo.totalNumberOfPaths++;
      if (state.equals(MultipathInfo.PathState.dead.toString())) {
         pathCountInfo.brokenNumberOfPaths++;
      } else if (state.equals(MultipathInfo.PathState.disabled.toString())) {
         pathCountInfo.disabledNumberOfPaths++;
      }
   }

   private VmfsVolume getVmfsVolume(ManagedObjectReference dsRef) throws Exception
   {
      Datastore ds = (Datastore) ManagedObjectUtil.getManagedObject(dsRef);

      if (ds == null) {
         String errorMessage = getLocalizedString("error.invalidDatastore");
         throw new IllegalArgumentException(errorMessage);
      }

      Datastore.Info dsInfo = ds.getInfo();
      if (!(dsInfo instanceof VmfsDatastoreInfo)) {
         // Not a VMFS datastore
         return null;
      }

      return ( (VmfsDatastoreInfo) dsInfo).vmfs;
   }

   private StorageSystem getStorageSystem(ManagedObjectReference hostRef) throws Exception
   {
      HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);

      if (host == null) {
         String errorMessage = getLocalizedString("error.invalidHost");
         throw new IllegalArgumentException(errorMessage);
      }

      ConfigManager cfgManager = host.getConfigManager();
      ManagedObjectReference storageSystemRef = cfgManager.getStorageSystem();

      return (StorageSystem) ManagedObjectUtil.getManagedObject(storageSystemRef);
   }
   /**
    * Adds the number of paths for a partition that is not under NMP
    */
   private static void addNonNmpExtentPaths(PathCountInfo pathCountInfo,
                                            Set<String> pathsSet,
                                            StorageDeviceInfo storageDeviceInfo,
                                            ScsiDisk.Partition partition,
                                            MultipathStateInfo multipathStateInfo,
                                            Map<String, ScsiLun> scsiLuns)
   {
      PlugStoreTopology.Device pstDevice = null;

      // The device is the first whose LUN has the partition's disk name as its canonical name.
      for(PlugStoreTopology.Device device : storageDeviceInfo.plugStoreTopology.device) {
         ScsiLun lun = scsiLuns.get(device.lun);
         if ((lun != null) && lun.canonicalName.equals(partition.diskName)) {
            pstDevice = device;
            break;
         }
      }

      if (pstDevice == null) {
         // The extent doesn't live on a disk
         return;
      }

      // Loop through the key references on the path with
      // MPLogicalUnit associated
      for(String pathKey : pstDevice.path) {
         // A path key is resolved to its path name, and the name to its state; paths with no state
         // entry are not counted.
         for(PlugStoreTopology.Path plugPath : storageDeviceInfo.plugStoreTopology.path) {
              if (pathKey.equals(plugPath.key)) {
                 MultipathStateInfo.Path multiPath =
                       findMultipath(multipathStateInfo, plugPath.name);

                 if (multiPath != null) {
                    updatePathsCount(pathCountInfo,
                                     pathsSet, // array filter for multiple extent VMFs
                                     plugPath.key,
                                     multiPath.pathState);
                 }

                 // Path keys are unique
                 break;
            }
         }
      }
   }

   /**
    * Adds the number of paths for a partition that is under NMP
    */
   private static void addNmpExtentPaths(MultipathInfo.LogicalUnit lu,
                                         PathCountInfo pathCountInfo,
                                         Set<String> pathsSet)
   {
      // state takes precedence over pathState; a path with neither is not counted.
      for (MultipathInfo.Path path : lu.path) {
         if (path.state != null) {
            updatePathsCount(pathCountInfo, pathsSet,
                             path.key, path.state);
         } else if (path.pathState != null) {
            updatePathsCount(pathCountInfo, pathsSet,
                             path.key, path.pathState);
         }
      }
   }

   /**
    * Finds the MultipathStateInfo.Path object for a path with a particular
    * path name
    */
   private static MultipathStateInfo.Path findMultipath(
         MultipathStateInfo multiPathStateInfo, String pathName)
   {
      // Returns the first path with an equal name, or null.
      for(MultipathStateInfo.Path path : multiPathStateInfo.path) {
         if (path.name.equals(pathName)) {
            return path;
         }
      }
      return null;
   }

   /**
    * All three counts get the same value.
    */
   private static void initializePathCount(PathCountInfo pathCountInfo, int initialValue)
   {
      pathCountInfo.totalNumberOfPaths = initialValue;
      pathCountInfo.brokenNumberOfPaths = initialValue;
      pathCountInfo.disabledNumberOfPaths = initialValue;
   }

   /**
    * Returns null when the disk name or multipath info is missing or no LUN matches; the caller
    * then treats the extent as non-NMP.
    */
   private static MultipathInfo.LogicalUnit getMPLogicalUnit(StorageDeviceInfo deviceInfo,
                                                 String scsiDiskName,
                                                 Map<String, ScsiLun> scsiLuns)
   {
      if ((scsiDiskName != null) && (deviceInfo.multipathInfo != null) &&
            (deviceInfo.multipathInfo.lun != null)) {
         for (MultipathInfo.LogicalUnit lu : deviceInfo.multipathInfo.lun) {
            ScsiLun lun = scsiLuns.get(lu.lun);
            if ((lun != null) && scsiDiskName.equals(lun.canonicalName)) {
               return lu;
            }
         }
      }
      return null;
   }

   /**
    * The bundle is loaded through this class's class loader.
    */
   private String getLocalizedString(String key)
   {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME,
                                    key,
                                    this.getClass()
                                    .getClassLoader());
   }

}
