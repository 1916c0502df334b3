package com.vmware.vsphere.client.storage.util;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Datastore.HostMount;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.HostSystem.ConnectionState;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.VasaVvolManager;
import com.vmware.vim.binding.vim.VimVasaProviderInfo;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.DatastoreSystem;
import com.vmware.vim.binding.vim.host.DatastoreSystem.Capabilities;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo.BlockRange;
import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vim.binding.vim.host.MultipathInfo;
import com.vmware.vim.binding.vim.host.MultipathInfo.LogicalUnit;
import com.vmware.vim.binding.vim.host.MultipathStateInfo;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NvmeController;
import com.vmware.vim.binding.vim.host.NvmeTopology;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.PlugStoreTopology.Adapter;
import com.vmware.vim.binding.vim.host.PlugStoreTopology.Device;
import com.vmware.vim.binding.vim.host.PlugStoreTopology.Path;
import com.vmware.vim.binding.vim.host.PlugStoreTopology.Plugin;
import com.vmware.vim.binding.vim.host.PlugStoreTopology.Target;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.ScsiTopology;
import com.vmware.vim.binding.vim.host.ScsiTopology.Interface;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vim.host.VFlashManager;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption.Info;
import com.vmware.vim.binding.vim.host.VvolVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;
import com.vmware.vsphere.client.storage.DiagnosticPartitionType;
import com.vmware.vsphere.client.storage.adapters.PortGroupType;
import com.vmware.vsphere.client.storage.adapters.StorageAdapterTopologyCountData;
import com.vmware.vsphere.client.storage.adapters.StorageDeviceTransport;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the most used helper functions
 *
 */
public class StorageUtil {
   public static final String DIAGNOSTIC_TYPE_SINGLE_HOST = "singleHost";
   public static final String DIAGNOSTIC_TYPE_MULTI_HOST = "multiHost";

   public static final String STORAGE_TYPE_DIRECT_ATTACHED = "directAttached";
   public static final String STORAGE_TYPE_NETWORK_ATTACHED = "networkAttached";

   public static final String STORAGE_MGR_CONFIGURE_SIOC_TASK_NAME = "ConfigureDatastoreIORM_Task";
   private static final String HOST_CONNECTION_STATE_PROPERTY =
            "runtime.connectionState";

   private static final Log _logger = LogFactory.getLog(StorageUtil.class);

   private static final long BLOCK_SIZE_DEFAULT = 512;
   private static final int INVALID_LUN_NUMBER = -1;
   private static final String MASK_PATH_PLUGIN = "MASK_PATH";

   private static final int VMFS_5_VERSION = 5;

   private static final String HOST_MOUNT_PROPERTY = "hostMount";

   /**
    * Return true if the datastore provided is mounted forcefully, so that
    * it's extents are readable only and cannot be used in a span op operation
    * until the datastore is unmounted and mounted normally
    *
    * @param dsInfo
    * @return
    */
   public static Boolean isForceMountedVMFSDatastore(Datastore.Info dsInfo) {
      // check the vmfsDs is mounted forcefully - if so, it is readonly!
      if (dsInfo != null && dsInfo instanceof VmfsDatastoreInfo) {
         // A non-null forceMountedInfo marks a forced mount. Non-VMFS or null info yields false,
         // never null.
         return ((VmfsDatastoreInfo) dsInfo).vmfs.forceMountedInfo != null;
      }
      return false;
   }

   /**
    * Get UUID of VmfsDatastoreInfo
    *
    * @param dsInfo
    * @return
    */
   public static String getVmfsDatastoreUuid(Datastore.Info dsInfo) {
      // Non-VMFS info, or info without a vmfs part, yields an empty string rather than null.
      String uuid = "";
      if (dsInfo != null && dsInfo instanceof VmfsDatastoreInfo) {
         VmfsDatastoreInfo vmfsDsInfo = (VmfsDatastoreInfo) dsInfo;
         if (vmfsDsInfo.vmfs != null) {
            uuid = vmfsDsInfo.vmfs.uuid;
         }
      }
      return uuid;
   }

   /**
    * Gets the current device from vVolume.
    *
    * @param vvolVolume
    * @return
    */
   public static String getVvolDeviceName(VvolVolume vvolVolume) {
      String deviceName = null;
      if (vvolVolume != null) {
         VimVasaProviderInfo[] providersInfo = vvolVolume.vasaProviderInfo;
         deviceName = getCurrentVendorProvider(providersInfo);
      }

      return deviceName;
   }

   /**
    * Returns the name of the first vendor provider whose first array state is
    * active.
    *
    * @param providersInfo
    * @return the provider name, or null if none is active
    */
   private static String getCurrentVendorProvider(VimVasaProviderInfo[] providersInfo) {
      String currentVPName = null;

      if (ArrayUtils.isEmpty(providersInfo)) {
         _logger.error("getVendorProvider: the vendor providers list is null or empty.");
         return currentVPName;
      }
      for (VimVasaProviderInfo providerInfo : providersInfo) {
         // Only the first array state of each provider is checked. The first qualifying provider
         // in array order wins.
         if ((providerInfo != null) && (providerInfo.arrayState != null) && (providerInfo.arrayState.length > 0)
                  && (providerInfo.arrayState[0].active)) {
            currentVPName = providerInfo.provider.name;
            break;
         }
      }

      return currentVPName;
   }

   /**
    * Get VFlashManager for the host
    *
    *
    * @param hostRef
    * @return
    * @throws Exception
    */
   public static VFlashManager getHostVFlashManager(ManagedObjectReference hostRef) throws Exception {
      HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
      ConfigManager cfgManager = host.getConfigManager();
      if (cfgManager == null) {
         _logger.error("getHostDatastoreSystem: failed to retrieve host's ConfigManager.");
         throw new IllegalArgumentException(ModulesApiUtil.getString("error.failedToRetrieveHostInfo"));
      }

      ManagedObjectReference vFlashManagerRef = cfgManager.getVFlashManager();

      // A missing ConfigManager is treated as an error and throws. A missing VFlashManager only
      // yields null.
      if (vFlashManagerRef == null) {
         return null;
      }
      return (VFlashManager) ManagedObjectUtil.getManagedObject(vFlashManagerRef);

   }

   /**
    * Retrieves the VmfsExtentExpansionSupported of the DatastoreSystem.
    *
    * @param datastoreSystem
    * @return true if the vmfsExtentExpansionSupported field of the
    *         datastoreSystem is true, false otherwise
    */
   public static boolean isVmfsExtentExpansionSupported(DatastoreSystem datastoreSystem) {
      boolean support = false;
      if (datastoreSystem != null) {
         try {
            Capabilities datastoreSystemCapabilities = datastoreSystem.getCapabilities();
            if (datastoreSystemCapabilities == null) {
               return support;
            }
            support = datastoreSystemCapabilities.vmfsExtentExpansionSupported;
         } catch (Exception ex) {
            _logger.error("Failed to retrieve datastoreSystem.capabilities: ", ex);
         }
      }
      return support;

   }

   /**
    * Checks if the host is in a connected state
    *
    * @param hostRef
    *           - a host managed object reference
    * @return true if the host is in connected state, false otherwise
    */
   public static Boolean isHostConnected(ManagedObjectReference hostRef) {

      HostSystem host = null;
      try {
         // A lookup failure is logged and reported as not connected, never thrown.
         host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
      } catch (Exception ex) {
         _logger.error(ex);
         return false;
      }
      RuntimeInfo runtime = host.getRuntime();
      if (runtime != null) {
         // Every state other than connected, including a missing runtime, counts as not connected.
         if (runtime.getConnectionState() == ConnectionState.connected) {
            return true;
         }
      }
      return false;
   }

   /**
    * Retrieves the message of the storage service's bundle for the current locale.
    */
   public static String getLocalizedString(String resourceKey) {
      return ResourceUtil.getString("StorageService", resourceKey, StorageUtil.class.getClassLoader());
   }

   public static MethodFault getFault(String errorMsg) {
      // The message is wrapped in an exception so MixedUtil can turn it into a MethodFault.
      Exception ex = new IllegalArgumentException(errorMsg);
      MethodFault fault = MixedUtil.getMethodFault(ex);
      return fault;
   }

   /**
    * Find the BlockRange that has a partition index as specified
    */
   public static BlockRange findBlockRange(long partitionIndex, BlockRange[] ranges) {
      for (BlockRange blockRange : ranges) {
         // The partition number is compared as an int against the long index. Null entries and
         // unset partitions are skipped.
         if (blockRange != null && blockRange.partition != null && blockRange.partition.intValue() == partitionIndex) {
            return blockRange;
         }
      }
      return null;
   }

   /**
    * Get the size of a BlockRange in bytes (B)
    *
    * The size is calculated as: number_of_blocks * block_size
    *
    * Note: we take into account the blockSize in start. If the blockSize is
    * not set (the value will be 0), we will use a default BLOCK_SIZE (512B)
    *
    */
   public static long getSizeOfBlockRange(BlockRange blockRange) {
      long blockSize = BLOCK_SIZE_DEFAULT;
      // Only the start block's size is used. A 0 means unset and falls back to 512. For example,
      // blocks 0 to 2047 give 2048 blocks times 512, which is 1048576 bytes.
      if (blockRange.start.blockSize != 0) {
         blockSize = blockRange.start.blockSize;
      }
      long numberOfBlocks = getNumberOfBlocks(blockRange);
      return numberOfBlocks * blockSize;
   }

   /**
    * Get the number of blocks in this BlockRange
    *
    * Note: the numbers of blocks is (end.block - start.block + 1).
    */
   public static long getNumberOfBlocks(BlockRange blockRange) {
      // Both ends are inclusive. For example, start 10 and end 19 give 10 blocks.
      return blockRange.end.block - blockRange.start.block + 1;
   }

   /**
    *
    *
    * @return if a partial last block exists it returns the one block, if the
    *         number of blocks is > availableBlocks - it returns
    *         availableBlocks
    */
   public static long getNumberOfBlocksForDatastore(long datastoreSize, long blockSize, long availableBlocks) {
      if (blockSize == 0) {
         blockSize = BLOCK_SIZE_DEFAULT;
      }

      // Rounds up so a partial last block still counts. For example, 1000 bytes with 512-byte
      // blocks gives 2 blocks, then capped by availableBlocks.
      long result = (long) Math.ceil((double) datastoreSize / (double) blockSize);

      if (result > availableBlocks) {
         result = availableBlocks;
      }
      return result;
   }

   public static long getEndBlockAddress(long startBlock, long numberOfBlocks) {
      // Inclusive end, the inverse of getNumberOfBlocks. For example, start 100 with 50 blocks
      // ends at 149.
      return startBlock + numberOfBlocks - 1;
   }

   public static BlockRange[] getOptionInfoExtents(Info info) {
      // extents is array of the BlockRange
      BlockRange[] extents;
      if (info instanceof VmfsDatastoreOption.SingleExtentInfo) {
         // A single extent is wrapped in a one-element array. Unknown option types yield an empty
         // array, so callers can always iterate the result.
         extents = new BlockRange[]{((VmfsDatastoreOption.SingleExtentInfo) info).vmfsExtent};
      } else if (info instanceof VmfsDatastoreOption.MultipleExtentInfo) {
         extents = ((VmfsDatastoreOption.MultipleExtentInfo) info).vmfsExtent;
      } else {
         extents = new BlockRange[]{};
      }
      return extents;
   }

   /**
    * For the given pstDevice, find its LUN number. The LUN number will be able
    * to be associated with the device from any of the paths. We search the
    * first path and return its LUN number.
    *
    * @param device
    * @param pstPaths
    *
    * @return the LUN number of the device. If the pstDevice is invalid or no
    *         valid LUN number can be found, -1 will be returned
    *
    */
   public static int getLunNumber(Device device, HashMap<String, Path> pstPaths) {
      int lunNumber = INVALID_LUN_NUMBER;

      if (device != null && device.path != null && device.path.length > 0) {
         // Only the first path is consulted, since any path of the device carries the same LUN
         // number. The path key is expected to be present in pstPaths.
         Path devicePath = pstPaths.get(device.path[0]);
         if (devicePath.lunNumber != null) {
            lunNumber = devicePath.lunNumber;
         }
      }

      return lunNumber;
   }

   /**
    * For a device, return the distinct transport types of its paths
    *
    *
    * @param device
    * @return
    */
   public static StorageDeviceTransport[] getTransportForDevice(Device device, HashMap<String, Path> pstPaths,
            HashMap<String, Target> pstTargets) {
      // The set drops duplicate transports of multipath devices, so the array order is
      // unspecified. Paths with no target, and targets with no transport, are skipped.
      HashSet<StorageDeviceTransport> transports = new HashSet<StorageDeviceTransport>();
      if (device != null && device.path != null) {
         for (String pathStr : device.path) {
            Path path = pstPaths.get(pathStr);
            if (path.target != null) {
               Target target = pstTargets.get(path.target);
               if (target.transport != null) {
                  transports.add(StorageDeviceTransport.getTransport(target));
               }
            }
         }
         StorageDeviceTransport[] result = new StorageDeviceTransport[transports.size()];
         return transports.toArray(result);
      }
      return new StorageDeviceTransport[0];
   }

   /**
    * For a device - find the name of the owner plugin
    */
   public static String getOwnerPluginForDevice(
            Device device,
            PlugStoreTopology pst) {
      // The first plugin in pst.plugin order that lists the device key wins. No owner gives an
      // empty string.
      for (Plugin plugin : pst.plugin) {
         if (plugin.device != null) {
            for (String pluginDeviceKey : plugin.device) {
               if (pluginDeviceKey.equals(device.key)) {
                  return plugin.name;
               }
            }
         }
      }
      return "";
   }

   /**
    * Return the name of the plugin that claims the supplied LUN (will iterate
    * all claimed devices by plugins and return the one for which the device
    * lun value equals the lun param )
    *
    * @param cache
    *           - host storage properties holding the PlugStoreTopology
    * @param scsiLun
    *           - the Lun for which we seek it's owner plugin
    * @return
    */
   public static String getLunPluginName(HostStoragePropertyCache cache, ScsiLun scsiLun) {
      for (Plugin plugin : cache.storageDeviceInfo.plugStoreTopology.plugin) {
         if (plugin.device != null) {
            for (String storageDeviceKey : plugin.device) {
               // Plugin device keys are resolved to devices, and the device's lun is matched
               // against the ScsiLun key. No owner gives an empty string.
               Device topologyDevice = cache.pstDevices.get(storageDeviceKey);
               if (topologyDevice != null && topologyDevice.lun.equals(scsiLun.key)) {
                  return plugin.name;
               }
            }
         }
      }
      return "";
   }

   /**
    * Retrieves the multipath logical unit, which corresponds to the provided
    * lun id.
    *
    * @param deviceInfo
    * @param lunKey
    *           - key of the SCSI lun
    * @return
    */
   public static LogicalUnit getMultiPathLogicalUnit(StorageDeviceInfo deviceInfo, String lunKey) {
      // Without multipath info there is nothing to match, so null is returned. Otherwise the first
      // logical unit with the given lun key is returned.
      if (deviceInfo.multipathInfo == null || deviceInfo.multipathInfo.lun == null) {
         return null;
      }

      if (deviceInfo != null && deviceInfo.multipathInfo != null && deviceInfo.multipathInfo.lun != null) {
         for (LogicalUnit lu : deviceInfo.multipathInfo.lun) {
            if (lu.lun.equals(lunKey)) {
               return lu;
            }
         }
      }
      return null;
   }

   /**
    * Builds a StoragePathData object based on a path key.
    *
    * @param pathKey
    *           - corresponds to the path key.
    * @param cache
    * @return a StoragePathData object built based on the path.
    */
   public static StoragePathData buildStoragePathData(String pathKey, HostStoragePropertyCache cache) {
      LogicalUnit lu = null;
      ScsiLun lun = null;

      Path path = cache.pstPaths.get(pathKey);

      // A path with no device leaves lun and lu null. findNativeMultiPath then returns null, so
      // only multipathStateInfo can supply the state.
      if (path.device != null) {
         Device device = cache.pstDevices.get(path.device);
         lun = cache.luns.get(device.lun);
         lu = StorageUtil.getMultiPathLogicalUnit(cache.storageDeviceInfo, lun.key);
      }

      StoragePathData pathData = new StoragePathData();
      pathData.path = path;
      pathData.pathLun = lun;

      if (path.adapter != null) {
         Adapter pstAdapter = cache.pstAdapters.get(path.adapter);
         // The pst adapter holds the HBA key, which is the link into hostBusAdapters.
         pathData.pathHba = cache.hostBusAdapters.get(pstAdapter.adapter);
      }

      /* the target is looked up by the path's target key */
      pathData.pathTarget = cache.pstTargets.get(path.target);

      /* gets the state of the path from the multipathStateInfo */
      MultipathStateInfo.Path multiPath = (MultipathStateInfo.Path) cache.getMultipathStateInfo().get(path.name);
      if (multiPath != null) {
         pathData.pathState = multiPath.pathState;
      }

      /*
       * If the value of pathState is not set the path state could be retrieved
       * from the nativeMultipathInfo
       */
      MultipathInfo.Path nmpMultiPath = StorageUtil.findNativeMultiPath(lu, path.name);
      if (nmpMultiPath != null) {
         if (pathData.pathState == null) {
            pathData.pathState = nmpMultiPath.pathState;
         }
         // isWorkingPath comes only from native multipath info. It stays at its default when no
         // matching native path exists.
         pathData.isWorkingPath = nmpMultiPath.isWorkingPath;
      }
      return pathData;
   }

   /**
    * Returns the native multipath path object. Note: if there are no
    * multipathInfo in the luns return null
    *
    * @param lu
    *           - logical unit
    * @param pathName
    *           - name of the path
    * @return - Path object
    */
   public static MultipathInfo.Path findNativeMultiPath(LogicalUnit lu, String pathName) {
      MultipathInfo.Path nmpMultiPath = null;
      // A null logical unit, as for a path with no device, yields null.
      if (lu != null) {
         for (MultipathInfo.Path path : lu.path) {
            if (path.name.equals(pathName)) {
               nmpMultiPath = path;
               break;
            }
         }
      }
      return nmpMultiPath;
   }

   /**
    * Checks whether a given path is masked.
    *
    * @param path
    *           - path that needs to be checked
    * @param pstPlugins
    *           - PlugStoreTopology plugins which keep information about the
    *           paths claimed by each plugin
    * @return true if the path is masked
    */
   public static boolean isPathMasked(String path, Plugin[] pstPlugins) {
      for (Plugin plugin : pstPlugins) {
         // Only the MASK_PATH plugin's claimed paths count as masked. Other plugins' claims are
         // ignored.
         if (plugin.name.equals(MASK_PATH_PLUGIN) && plugin.claimedPath != null) {
            for (String maskedPath : plugin.claimedPath) {
               if (path.equals(maskedPath)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Returns the LUN number of a host's disk by its canonical name
    *
    * @param deviceInfo
    *           - host's storage device info
    * @param diskCanonicalName
    *           - disk's canonical name
    *
    * @return int - disk's LUN number or -1 if disk could not be found or its
    *         LUN number could not be retrieved
    *
    */
   public static int getDiskLunNumber(StorageDeviceInfo deviceInfo, String diskCanonicalName) {
      ScsiLun[] scsiLuns = deviceInfo.scsiLun;
      PlugStoreTopology pstInfo = deviceInfo.plugStoreTopology;

      ScsiLun diskLun = null;

      // Canonical name leads to the LUN key, then to the first path of the device, then to that
      // path's lunNumber.
      for (ScsiLun lun : scsiLuns) {
         if (lun.canonicalName.equals(diskCanonicalName)) {
            diskLun = lun;
            break;
         }
      }

      if (diskLun == null) {
         return -1;
      }

      // Find a path of a device for the lun (there can be multidevices for one
      // diskLun)
      String diskPathId = null;
      for (Device currentDevice : pstInfo.device) {
         if (currentDevice.lun.equals(diskLun.key)) {
            // device found!
            if (currentDevice.path != null && currentDevice.path.length > 0) {
               diskPathId = currentDevice.path[0];
            }
            break;
         }
      }

      if (diskPathId == null) {
         return -1;
      }

      // Get the LUN number from the path
      for (Path path : pstInfo.path) {
         if (path.key.equals(diskPathId)) {
            return path.lunNumber != null ? path.lunNumber : -1;
         }
      }

      return -1;
   }

   /**
    * Returns the diagnostic partition type name depending on the provided
    * partition type.
    *
    * @param partitionType
    * @return The diagnostic partition type if valid information was provided, null otherwise
    */
   public static String getDiagnosticType(DiagnosticPartitionType partitionType) {
      String diagnosticType = null;

      // privateLun and privateLocal both map to single host. Any enum value not listed yields
      // null.
      switch (partitionType) {
         case privateLun:
         case privateLocal:
            diagnosticType = DIAGNOSTIC_TYPE_SINGLE_HOST;
            break;
         case publicLun:
            diagnosticType = DIAGNOSTIC_TYPE_MULTI_HOST;
            break;
      }

      return diagnosticType;
   }

   /**
    * Returns the diagnostic partition storage type name depending on the
    * provided partition type.
    *
    * @param partitionType
    * @return The diagnostic partition storage type if valid information was provided, null otherwise
    */
   public static String getStorageType(DiagnosticPartitionType partitionType) {
      String storageType = null;

      // Only privateLocal is direct attached. Both LUN kinds are network attached, and other
      // values yield null.
      switch (partitionType) {
         case privateLocal:
            storageType = STORAGE_TYPE_DIRECT_ATTACHED;
            break;
         case privateLun:
         case publicLun:
            storageType = STORAGE_TYPE_NETWORK_ATTACHED;
            break;
      }

      return storageType;
   }

   /**
    * Determines if the specified host supports Vmfs5
    *
    * @param supportedVersions
    *           - the VMFS major versions supported by the host
    * @return true if the host supports VMFS 5 or later, false otherwise
    */
   public static boolean hostSupportsVmfs5(int[] supportedVersions) {
      // Any supported version of 5 or higher is enough. For example, {3, 6} gives true, and an
      // empty array gives false.
      for (int supportedVersion : supportedVersions) {
         if (supportedVersion >= VMFS_5_VERSION) {
            return true;
         }
      }
      return false;
   }

   /**
    * Extracts the major version from the provided ESX API version
    *
    * @return - the major version, or 0 if it could not be parsed
    */
   public static int retrieveMajorEsxApiVersion(String apiVersion) {
      int majorVersion = 0;

      // For example, "6.7" gives 6. Only a string of dots alone, such as ".", splits to an empty
      // array. "abc" or an empty string fails parsing and gives 0.
      String[] splitApiVersion = apiVersion.split("\\.");
      if (splitApiVersion.length == 0) {
         _logger.error("ESX API version is not valid.");
         return majorVersion;
      }

      try {
         majorVersion = Integer.parseInt(splitApiVersion[0]);
      } catch (NumberFormatException ex) {
         _logger.error("ESX API version is not a number.");
      }
      return majorVersion;
   }

   /**
    * Iterates over the virtual and service console nics and return VMOTION or
    * SERVICECONSOLE PortGroup types if the name matches provided pgName,
    * otherwise - return VIRTUALMACHINE port group type
    *
    * @param pgName
    * @param networkInfo
    * @return
    */
   public static PortGroupType getPortGroupType(String pgName, NetworkInfo networkInfo) {
      // default is VIRTUALMACHINE
      PortGroupType result = PortGroupType.VIRTUALMACHINE;
      if (networkInfo == null) {
         return result;
      }
      if (networkInfo.vnic != null) {
         // check if the pgName is on virtual nics, then its a vMotion pgroup
         for (VirtualNic vnic : networkInfo.vnic) {
            if (pgName.equals(vnic.portgroup)) {
               result = PortGroupType.VMOTION;
               return result;
            }
         }
      }

      if (networkInfo.consoleVnic != null) {
         // check if the pgName is SC pgroup
         for (VirtualNic svnic : networkInfo.consoleVnic) {
            if (pgName.equals(svnic.portgroup)) {
               result = PortGroupType.SERVICECONSOLE;
               return result;
            }
         }
      }

      return result;
   }

   /**
    * Get the StorageResourceManager from the provided VIM object's moRef
    *
    * @param moRef
    *           - ManagedObjectReference of a VIM object of the VC service
    * @return The {@link StorageResourceManager}.
    * @throws Exception
    */
   public static StorageResourceManager getStorageManager(ManagedObjectReference moRef) throws Exception {
      if (moRef == null) {
         _logger.error("Null moRef encountered.");
         return null;
      }

      // Returns null when moRef or the service content is missing. Lookup exceptions still
      // propagate.
      ServiceInstanceContent serviceContent = StorageUtil.getServiceInstanceContent(moRef);
      if (serviceContent == null) {
         _logger.error("Could not retrieve ServiceInstanceContent");
         return null;
      }

      return (StorageResourceManager) ManagedObjectUtil.getManagedObject(serviceContent.getStorageResourceManager());
   }

   /**
    * Get the VasaVvolManager of the provided VC service
    *
    * @param serviceGuid
    *           - the guid of the VC service
    * @return The {@link VasaVvolManager}.
    * @throws Exception
    */
   public static VasaVvolManager getVasaVvolManager(String serviceGuid) throws Exception {
      VcService vcService = VimSessionUtil.getService(serviceGuid);
      if (vcService == null) {
         return null;
      }
      ServiceInstance serviceInstance = vcService.getServiceInstance();
      if (serviceInstance == null) {
         return null;
      }

      // Each missing link in the chain yields null rather than an exception.
      InternalServiceInstanceContent internalContent = serviceInstance.retrieveInternalContent();
      if (internalContent == null || internalContent.vasaManager == null) {
         return null;
      }

      return (VasaVvolManager) ManagedObjectUtil.getManagedObject(internalContent.vasaManager);
   }

   /**
    * Fetches the ServiceInstanceContent from the VC the moRef belongs to.
    *
    * @param moRef
    *           - ManagedObjectReference of the VC service
    * @return - ServiceInstanceContent object of the VC service
    * @throws Exception
    */
   public static ServiceInstanceContent getServiceInstanceContent(ManagedObjectReference moRef) throws Exception {
      if (moRef == null) {
         _logger.error("Null moRef encountered.");
         return null;
      }

      // Get the VC Service Guid from the moRef
      VcService service = VimSessionUtil.getService(moRef.getServerGuid());
      if (service == null) {
         _logger.error("Could not retrieve VcService");
         return null;
      }

      return service.getServiceInstanceContent();
   }

   /**
    * Create a property value wrapper for a property name, property value and
    * managed object, to which the property belong to
    *
    * @param propertyName
    * @param value
    * @param provider
    * @return
    */
   public static PropertyValue createPropValue(String propertyName, Object value, Object provider) {
      PropertyValue pv = new PropertyValue();
      pv.propertyName = propertyName;
      pv.value = value;
      pv.resourceObject = provider;
      return pv;
   }

   /**
    * Calculates and returns array of {@link StorageAdapterTopologyCountData}
    * objects. The StorageAdapterTopologyCountData will be the item at some
    * index in the returned array will contain adapter's key and count of paths,
    * targets and devices
    *
    * @param sdi
    * @return
    */
   public static StorageAdapterTopologyCountData[] getStorageAdapterTopologyCountData(
            StorageDeviceInfo sdi) {
      if (sdi.hostBusAdapter == null || sdi.scsiTopology == null || sdi.scsiTopology.adapter == null) {
         return null;
      }

      // Slots are filled in scsiTopology.adapter order, not hostBusAdapter order. If the topology
      // lists fewer adapters than there are HBAs, the trailing slots stay null. The topology must
      // not list more adapters than hostBusAdapter holds.
      StorageAdapterTopologyCountData[] result = new StorageAdapterTopologyCountData[sdi.hostBusAdapter.length];

      /*
       * retrieve the number of iSCSI configured static targets for each iSCSI
       * adapter (if any). The static target count will be used instead of
       * ScsiTopology.Interface.target for iSCSI adapters.
       */
      HashMap<String, Integer> iscsiStaticTargetsCounts = new HashMap<String, Integer>();
      // Only InternetScsiHba entries go into this map, keyed by HBA key. All other adapter types
      // fall through to the topology target count in getNumberOfTargets.
      for (int i = 0; i < sdi.hostBusAdapter.length; i++) {
         if (sdi.hostBusAdapter[i] instanceof InternetScsiHba) {
            int iscsiHbaTargetsCount = 0;
            InternetScsiHba iscsiHba = ((InternetScsiHba) sdi.hostBusAdapter[i]);
            if (iscsiHba.configuredStaticTarget != null) {
               iscsiHbaTargetsCount = iscsiHba.configuredStaticTarget.length;
            }
            // An iSCSI HBA with no configured static targets is stored as 0. It then reports 0
            // targets whatever the topology lists.
            iscsiStaticTargetsCounts.put(iscsiHba.key, iscsiHbaTargetsCount);
         }
      }

      for (int i = 0; i < sdi.scsiTopology.adapter.length; i++) {
         ScsiTopology.Interface scsiInt = sdi.scsiTopology.adapter[i];
         _logger.debug("Counting paths, devices and targets for adapter with key: [" + scsiInt.key + "]");
         result[i] = countPathsDevicesAndTargetsForAdapter(scsiInt, sdi.plugStoreTopology,
                  iscsiStaticTargetsCounts);
      }
      return result;
   }

   /**
    * Fetch a mounted and connected host for provided datastore
    *
    * @param datastore
    *           - Moref of a Ds
    * @param checkForPrivilege
    *           = if true, return only host which has authorization to the ds
    * @param _dataService
    * @return
    * @throws Exception
    */
   public static ManagedObjectReference getConnectedHostForDatastore(ManagedObjectReference datastore,
            boolean checkForPrivilege, DataService _dataService)
            throws Exception {
      // Get all hosts for the Ds from the hostMount property
      HostMount hostMounts[] = (HostMount[]) QueryUtil.getProperty(_dataService, datastore, HOST_MOUNT_PROPERTY);
      if (hostMounts == null) {
         return null;
      }

      // Get a list of all mounted hosts
      List<ManagedObjectReference> mountedHosts = new ArrayList<ManagedObjectReference>();
      for (HostMount hostMount : hostMounts) {
         if (hostMount != null
                  && (hostMount.mountInfo.mounted == null || Boolean.TRUE.equals(hostMount.mountInfo.mounted))) {
            mountedHosts.add(hostMount.key);
         }
      }

      if (mountedHosts.isEmpty()) {
         return null;
      }

      String[] hostPropertiesToRequest;
      // grantedPrivileges is fetched only when the caller asks for a privilege check. This keeps
      // the batched query smaller otherwise.
      if (checkForPrivilege) {
         hostPropertiesToRequest = new String[] {
                  HOST_CONNECTION_STATE_PROPERTY,
                  "grantedPrivileges"
         };
      } else {
         hostPropertiesToRequest = new String[] {HOST_CONNECTION_STATE_PROPERTY};
      }

      // Retrieve multiple host properties in a batched call for optimization.
      PropertyValue[] propValues = QueryUtil.getProperties(_dataService, mountedHosts.toArray(),
            hostPropertiesToRequest);
      if (propValues == null) {
         return null;
      }

      // Group the properties for the same hosts
      Map<ManagedObjectReference, Map<String, Object>> hostPropertiesMap = new HashMap<ManagedObjectReference, Map<String, Object>>();
      // getProperties returns one flat entry per host and property. Regrouping by resourceObject
      // lets the connection state and privileges of one host be read together.
      for (PropertyValue propertyValue : propValues) {
         ManagedObjectReference hostRef = (ManagedObjectReference) propertyValue.resourceObject;
         if (!hostPropertiesMap.containsKey(hostRef)) {
            hostPropertiesMap.put(hostRef, new HashMap<String, Object>());
         }
         hostPropertiesMap.get(hostRef).put(propertyValue.propertyName, propertyValue.value);
      }

      // This is HashMap iteration, so the "first" connected host is not tied to hostMount order.
      // Any qualifying host may be returned.
      for (Entry<ManagedObjectReference, Map<String, Object>> hostProps : hostPropertiesMap.entrySet()) {
         // Check connection state
         if (hostProps.getValue().get(HOST_CONNECTION_STATE_PROPERTY) == ConnectionState.connected) {
            if (checkForPrivilege == false) {
               // return the first connected host
               return hostProps.getKey();
            }

            // Check privileges
            String[] grantedPrivileges = (String[]) hostProps.getValue().get("grantedPrivileges");
            // A connected host without Host.Config.Storage is skipped, not returned.
            if (grantedPrivileges != null
                     && AuthorizationUtil.isPrivilegeGranted(new String[] {"Host.Config.Storage"}, grantedPrivileges)) {
               return hostProps.getKey();
            }
         }
      }

      // If no host has been connected at this point
      return null;
   }

   /**
    * Retrieves the NQN of the controller connected to the NVMe adapter of one
    * of the device's paths
    *
    */
   public static String getNqn(Device device, HostStoragePropertyCache cache) {
      HashMap<String, Path> pstPaths = cache.pstPaths;
      HashMap<String, Adapter> pstAdapters = cache.pstAdapters;
      NvmeTopology nvmeTopology = cache.storageDeviceInfo.nvmeTopology;
      // This is HashMap iteration, so when several paths qualify, which NQN is returned is
      // unspecified. The controller must also name the same adapter as associatedAdapter.
      for (Path pstPath : pstPaths.values()) {
         if (device.key.equals(pstPath.device) && pstPath.adapter != null && nvmeTopology != null && nvmeTopology.getAdapter() != null) {
            String adapter = pstAdapters.get(pstPath.adapter).adapter;
            if (adapter != null) {
               for (NvmeTopology.Interface nvmeAdapter : nvmeTopology.getAdapter()) {
                  if (adapter.equals(nvmeAdapter.adapter) && nvmeAdapter.getConnectedController() != null) {
                     for (NvmeController controller : nvmeAdapter.getConnectedController()) {
                        if (adapter.equals(controller.associatedAdapter)) {
                           return controller.subnqn;
                        }
                     }
                  }
               }
            }
         }
      }
      return null;
   }

   /**
    * Returns the storage device's transport type, based on the combination of transport types
    * for all of the LUN paths that belong to the storage device.
    *
    * @param transport
    * @return
    */
   public static String getTransport(StorageDeviceTransport[] transport) {
      // Check if the transport type can be identified
      if (transport != null && transport.length > 0) {
         StringBuffer localizedTransport = new StringBuffer();
         for (StorageDeviceTransport tansportItem : transport) {
            if (tansportItem != null) {
               String localizationKey = "storage.adapters.devices.transport." + tansportItem;
               String localizedValue = ModulesApiUtil.getString(localizationKey);
               // The ", " separator goes only between items. For example, two transports give "A,
               // B".
               if (localizedTransport.length() != 0) {
                  localizedTransport.append(", ");
               }
               // When the lookup returns the key unchanged, no localization exists, and the enum's
               // string form is shown instead.
               if (localizationKey.equals(localizedValue)) {
                  localizedTransport.append(tansportItem);
               } else {
                  localizedTransport.append(localizedValue);
               }
            }
         }
         // An array of only nulls falls through to the unknown-transport text, like a null or
         // empty array.
         if (localizedTransport.length() != 0) {
            return localizedTransport.toString();
         }
      }
      return ModulesApiUtil.getString("storage.adapters.devices.transport."
            + "UnknownTransport");
   }

   /*
    * Private helper methods
    */
   private static StorageAdapterTopologyCountData countPathsDevicesAndTargetsForAdapter(
            Interface scsiInt,
            PlugStoreTopology pst,
            HashMap<String, Integer> iscsiStaticTargetsCounts) {
      StorageAdapterTopologyCountData result = null;

      _logger.debug("new StorageAdapterTopologyCountData");
      result = new StorageAdapterTopologyCountData();

      // This is the HBA key, the same one matched against pst adapters and the iSCSI map, not the
      // topology interface key.
      result.adapterKey = scsiInt.adapter;

      // get the PlugStoreTopology adapter object
      Adapter pstAdapter = null;

      for (Adapter adapter : pst.adapter) {
         if (adapter.adapter.equals(scsiInt.adapter)) {
            pstAdapter = adapter;
            break;
         }
      }
      // The count continues without a PlugStoreTopology adapter. Device and path counts then come
      // out as 0, while targets are still counted.
      if (pstAdapter == null) {
         _logger.error("No PlugStoreTopology adapter for hba with key:[" + scsiInt.adapter + "]");
      }

      // get number of devices
      result.numberOfDevices = getNumberOfDevices(pstAdapter, pst);

      // get number of paths
      result.numberOfPaths = getNumberOfPaths(pstAdapter, pst);

      // get the number of targets
      result.numberOfTargets = getNumberOfTargets(scsiInt, iscsiStaticTargetsCounts);
      return result;
   }

   /**
    * Calculates how many devices are claimed by the supplied adapter
    *
    * @param pstAdapter
    * @param pst
    * @return
    */
   private static int getNumberOfDevices(Adapter pstAdapter, PlugStoreTopology pst) {
      if (pstAdapter != null && pstAdapter.path != null) {
         int numDevices = 0;
         HashSet<String> devices = new HashSet<String>();
         // a device is claimed by a path, container by an adapter:
         // faster approach - find count of the devices which are paths of the
         // adapter, because iterating the pst.devices to find which devices are
         // claimed by the adapter is O(n^2) too costly -we will find the device
         // for each of the paths
         for (String adapterPath : pstAdapter.path) {
            Path pstPath = null;
            // get the path corresponding object
            for (Path path : pst.path) {
               if (path.key.equals(adapterPath)) {
                  pstPath = path;
                  break;
               }
            }
            // if the device is not counted, count it
            if (pstPath != null && pstPath.device != null && !devices.contains(pstPath.device)) {
               devices.add(pstPath.device);
               numDevices++;
            }
         }
         return numDevices;
      }

      return 0;
   }

   /**
    * Calculates how many paths are claimed by the supplied adapter
    *
    * @param pstAdapter
    * @param pst
    * @return
    */
   private static int getNumberOfPaths(Adapter pstAdapter, PlugStoreTopology pst) {
      if (pstAdapter != null && pstAdapter.path != null) {
         int numPaths = 0;
         numPaths = pstAdapter.path.length;
         // With no plugins, nothing can be masked, so the raw path count stands.
         if (pst.plugin == null) {
            return numPaths;
         }

         // Modify the number of paths:
         for (String path : pstAdapter.path) {
            // subtract the paths that are not-counted:
            if (isPathMasked(path, pst.plugin)) {
               numPaths--;
            }
         }

         return numPaths;
      }

      return 0;
   }

   /**
    * Calculates how many targets are connected to the supplied adapter
    *
    * @param scsiInt
    * @param iscsiStaticTargetsCounts
    * @return
    */
   private static int getNumberOfTargets(Interface scsiInt, HashMap<String, Integer> iscsiStaticTargetsCounts) {
      /*
       * If target is iSCSI adapter use the count of iSCSI static configured
       * targets. This is necessary, because for iSCSI adapters
       * ScsiTopology.Interface.target returns targets that are actually LUN
       * IDs.
       */
      if (iscsiStaticTargetsCounts.containsKey(scsiInt.adapter)) {
         // The map key is the HBA key stored at the build step, so scsiInt.adapter, not
         // scsiInt.key, must be used here.
         return iscsiStaticTargetsCounts.get(scsiInt.adapter).intValue();
      }

      return scsiInt.target != null ? scsiInt.target.length : 0;
   }
}
