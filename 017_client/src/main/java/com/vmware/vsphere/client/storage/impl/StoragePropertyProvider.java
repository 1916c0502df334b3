/*
 * Serves storage properties of hosts and datastores to a data query layer. Each @type-annotated
 * method answers one property for a managed object reference of the named types. Host methods
 * mostly ask StorageDataService for the host's storage system, diagnostic system, mount info or
 * device info, then query or filter it; datastore methods read properties through QueryUtil on the
 * DataService. The protocol endpoint methods form a chain: getDatastoreProtocolEndpointHostData
 * calls getHostProtocolEndpointsData for each mounted host, which fills each endpoint through
 * fillProtocolEndpointData and its two private lookups. The only shared state is the two injected
 * services, and several lookups turn failures into empty arrays, empty strings, null or false.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.fault.NotSupportedHostForVFlash;
import com.vmware.vim.binding.vim.host.CacheConfigurationManager;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.host.DiagnosticPartition;
import com.vmware.vim.binding.vim.host.DiagnosticSystem;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.host.MultipathStateInfo;
import com.vmware.vim.binding.vim.host.NasVolume;
import com.vmware.vim.binding.vim.host.PathSelectionPolicyOption;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.ProtocolEndpoint;
import com.vmware.vim.binding.vim.host.ScsiDisk;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.StorageArrayTypePolicyOption;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vim.host.VffsVolume;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vim.binding.vim.host.VvolDatastoreInfo;
import com.vmware.vim.binding.vim.host.VvolVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.storage.DatastoreProtocolEndpointHostData;
import com.vmware.vsphere.client.storage.DiagnosticPartitionType;
import com.vmware.vsphere.client.storage.ProtocolEndpointData;
import com.vmware.vsphere.client.storage.ScsiDiskInfo;
import com.vmware.vsphere.client.storage.StorageDataService;
import com.vmware.vsphere.client.storage.util.HostStoragePropertyCache;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * StoragePropertyProvider returns hierarchical
 * properties from VC that are used by the storage extension objects.
 */
public class StoragePropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(StoragePropertyProvider.class);

   /**
    * Property names passed to QueryUtil.getProperty: the host's capability object and the
    * datastore's per-host mount list.
    */
   private static final String HOST_CAPABILITY_PROPERTY = "capability";
   private static final String HOST_MOUNT_PROPERTY = "hostMount";

   /**
    * Simple class name of the vFlash fault, matched as a substring of a SystemError message in
    * getAvailableSsdsForVFlash.
    */
   private static final String NOT_SUPPORTED_HOST_FOR_VFLASH_FAULT = NotSupportedHostForVFlash.class.getSimpleName();

   private DataService _dataService;
   private StorageDataService _storageDataService;

   /**
    * Both services are kept for the object's life; datastore properties go through the DataService
    * and per-host storage objects through StorageDataService.
    */
   public StoragePropertyProvider(DataService dataService,
                                  StorageDataService storageDataService) {
      _dataService = dataService;
      _storageDataService = storageDataService;
   }

   /**
    * Returns the given host's StorageDeviceInfo
    *
    * {@link StorageDeviceInfo}
    * {@link HostSystem}
    */
   @type("HostSystem")
   public StorageDeviceInfo getStorageDeviceInfo(ManagedObjectReference hostRef) throws Exception {
      // A null host is rejected here, before anything is passed to the storage data service.
      if (hostRef == null) {
         throw new IllegalArgumentException("hostRef cannot be null");
      }

      return _storageDataService.getHostStorageDeviceInfo(hostRef);
   }

   /**
    * Get the VStorage support status of a {@link Datastore}
    * on a {@link HostSystem}
    * @param dsRef
    * @param hostRef
    * @return returns the vStorage support of the datastore on the host
    * @throws Exception
    */
   @type("Datastore")
   public String getVStorageSupport(ManagedObjectReference dsRef, ManagedObjectReference hostRef) throws Exception {
      // Unknown is the answer whenever the datastore has no mount for this host or no host mount
      // path matches the datastore's path.
      String result = FileSystemMountInfo.VStorageSupportStatus.vStorageUnknown.toString();

      if (dsRef == null) {
         String errorMessage = StorageUtil.getLocalizedString("error.invalidDatastore");
         throw new IllegalArgumentException(errorMessage);
      }

      // The hostMount property holds one entry per host the datastore is mounted on, keyed by that
      // host's reference.
      Datastore.HostMount[] hostMounts = (Datastore.HostMount[]) QueryUtil.getProperty(_dataService,
                                                                                       dsRef,
                                                                                       HOST_MOUNT_PROPERTY);
      // Find the Datastore.HostMount that corresponds to the given host
      Datastore.HostMount dsHostMount = null;
      if (hostMounts != null) {
         for (Datastore.HostMount hostMount : hostMounts) {
            // Matching uses equals on the host reference, so the first entry whose key equals
            // hostRef is used.
            if (hostMount.key.equals(hostRef)) {
               dsHostMount = hostMount;
               break;
            }
         }
      }
      // With no mount entry for this host, the host's mount info is never fetched and the default
      // stays.
      if (dsHostMount != null) {
         // Get the mount info for this datastores mount path
         FileSystemMountInfo[] fileSystemMountInfos = _storageDataService.getHostMountInfo(hostRef);
         for (FileSystemMountInfo fileSystemMountInfo : fileSystemMountInfos) {
            // Datastore and host mount entries are joined on the mount path string. For example,
            // if both list the same path and the host entry's vStorageSupport is null, the loop
            // returns vStorageUnsupported rather than unknown.
            if (fileSystemMountInfo.mountInfo.path.equals(dsHostMount.mountInfo.path)) {
               result = fileSystemMountInfo.vStorageSupport;
               if (fileSystemMountInfo.vStorageSupport == null) {
                  // In the current implementation the VC layer dose not set vStorageSupport to vStorageUnsupported
                  // if the vStorageSupport of the datastore is vStorageUnsupported, it will remain null but for the
                  // purposes of the UI we equate these two.
                  result = FileSystemMountInfo.VStorageSupportStatus.vStorageUnsupported.toString();
               }
               // The first mount info with a matching path decides the result.
               break;
            }
         }
      }
      return result;
   }

   /**
    * Returns the partition info of one device: null for a null or empty path or a null reply,
    * otherwise the first element, since only that single path is queried.
    */
   @type("HostSystem")
   public DiskPartitionInfo getDiskPartitionInfo(ManagedObjectReference hostRef, String devicePath) throws Exception {
      if (devicePath == null || devicePath.length() == 0) {
         return null;
      }

      // An unavailable storage system is reported as an IllegalArgumentException carrying a
      // localized message, not as null.
      StorageSystem storageSystem = _storageDataService.getHostStorageSystem(hostRef);
      if (storageSystem == null) {
         _logger.error("getVmfsDatastoreCreateOptions: Failed to retrieve host's storageSystem.");
         throw new IllegalArgumentException(
                  StorageUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }
      DiskPartitionInfo[] diskPartitionInfos = storageSystem.retrieveDiskPartitionInfo(
               new String[] { devicePath });
      if (diskPartitionInfos == null) {
         return null;
      } else {
         return diskPartitionInfos[0];
      }
   }

   /**
    * Returns the VmfsConfigOption array for a given {@link HostSystem}
    * @param hostRef
    * @return array of vmfs config options
    * @throws Exception
    */
   @type("HostSystem")
   public VmfsVolume.ConfigOption[] getVmfsConfigOption(ManagedObjectReference hostRef) throws Exception {

      // Same failure rule as above: no storage system means an IllegalArgumentException and no
      // query.
      StorageSystem storageSystem = _storageDataService.getHostStorageSystem(hostRef);
      if (storageSystem == null) {
         _logger.error("getVmfsConfigOption: Failed to retrieve host's vmfs configOptions.");
         throw new IllegalArgumentException(
                  StorageUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }

      VmfsVolume.ConfigOption[] vmfsConfigOptions = storageSystem.queryVmfsConfigOption();
      return vmfsConfigOptions;
   }

   /**
    * Without a cache configuration manager an empty array is returned, so callers can iterate
    * without a null check.
    */
   @type("HostSystem")
   public CacheConfigurationManager.CacheConfigurationInfo[] getHostCacheConfigurationInfo(ManagedObjectReference hostRef)
         throws Exception {
      CacheConfigurationManager configManager = _storageDataService.getHostCacheConfigurationManager(hostRef);
      if(configManager == null) {
         return new CacheConfigurationManager.CacheConfigurationInfo[0];
      }
      return configManager.getCacheConfigurationInfo();
   }

   /**
    * Get available Solid State Devices (SSD) for flash read cache from given host.
    * This could return null if called with a host that does not support flash read cache.
    * @param hostRef
    * @return an array of ScsiDisk that are solid state disks and available
    * @throws Exception
    */
   @type("HostSystem")
   public ScsiDisk[] getAvailableSsdsForVFlash(final ManagedObjectReference hostRef)
         throws Exception {

      // ssds stays null when the server check fails, and when the tolerated vFlash fault is
      // caught.
      ScsiDisk[] ssds=null;
      StorageSystem storageSystem = _storageDataService.getHostStorageSystem(hostRef);
      if (storageSystem == null) {
         _logger.error("getAvailableSsdsForVFlash: Failed to retrieve host's storageSystem.");
         throw new IllegalArgumentException(
                  StorageUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }

      try {
         final String vcServerGuid = hostRef.getServerGuid();
         // The SSD query is only issued when isOPVcOrLater accepts the server GUID taken from the
         // host reference.
         if(VcServiceUtil.isOPVcOrLater(vcServerGuid)){
            ssds = storageSystem.queryAvailableSsds(null);
         }
      } catch (final SystemError ex) {
         final String systemErrorMsg = ex.getMessage();
         // The fault is recognized only by its class name appearing in the message text; any other
         // SystemError, or one with a null message, is rethrown.
         if ((systemErrorMsg != null) && (systemErrorMsg.contains(NOT_SUPPORTED_HOST_FOR_VFLASH_FAULT))) {
            // This fault is expected to be reported for ESXi host with
            // version earlier then 5.5, and thus null is returned
            _logger.info("Unable to retrieve available SSDs for Flash Read Cache. " +
                         "This is expected for hosts with a version less than 5.5.");
         } else {
            throw ex;
         }
      }
      return ssds;
   }

   /**
    * Get VFFS mount information for a {@link HostSystem}
    * @param hostRef
    * @return {@link FileSystemMountInfo} containing vFFS info for the host
    */
   @type("HostSystem")
   public FileSystemMountInfo getVffsFileSystemMountInfo(ManagedObjectReference hostRef) {
      // Returns the first mount whose volume is a VffsVolume; null when no mount is of that type,
      // the mount list is null or the lookup throws, with the exception logged at info level.
      try {
         FileSystemMountInfo[] mountInfos = _storageDataService.getHostMountInfo(hostRef);
         if (mountInfos != null) {
            for (FileSystemMountInfo mountInfo : mountInfos) {
               if (mountInfo.volume instanceof VffsVolume) {
                  return mountInfo;
               }
            }
         } else {
            return null;
         }

      } catch (Exception e) {
         // we don't need to do anything here.
         // the logger when debugging will help us
         _logger.info("cannot retrieve VFFS information", e);
         return null;
      }
      return null;
   }

   /**
    * Retrieves path selection policy options from the given host.
    */
   @type("HostSystem")
   public PathSelectionPolicyOption[] getPathSelectionPolicyOptions(ManagedObjectReference hostRef)
      throws Exception {
      // Delegates straight to the host's storage system; any exception from the lookup or the
      // query goes to the caller.
      return _storageDataService.getHostStorageSystem(hostRef).queryPathSelectionPolicyOptions();
   }

   /**
    * Retrieves storage array type policy options from the given host
    */
   @type("HostSystem")
   public StorageArrayTypePolicyOption[] getStorageArrayTypePolicyOptions(
      ManagedObjectReference hostRef) throws Exception {
      // Same pattern as path selection policies: no local checks, exceptions propagate.
      return _storageDataService.getHostStorageSystem(hostRef).queryStorageArrayTypePolicyOptions();
   }

   /**
    * Retrieves the active diagnostic partition of the host
    */
   @type("HostSystem")
   public DiagnosticPartition getActiveDiagnosticPartition(ManagedObjectReference hostRef)
         throws Exception {
      // A missing diagnostic system becomes an IllegalArgumentException, as in the storage system
      // lookups.
      DiagnosticSystem diagnosticSystem = _storageDataService
            .getHostDiagnosticSystem(hostRef);
      if (diagnosticSystem == null) {
         _logger
               .error("getActivePartition: Failed to retrieve host's diagnosticSystem.");
         throw new IllegalArgumentException(StorageUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }
      return diagnosticSystem.getActivePartition();
   }

   /**
    * Retrieves a list of ScsiDiskInfo objects that can be used for creating diagnostic partitions.
    */
   @type("HostSystem")
   public ScsiDiskInfo[]
         getAvailableDisksForDiagnosticPartition(ManagedObjectReference hostRef,
                                                 DiagnosticPartitionType partitionType) throws Exception {
      DiagnosticSystem diagnosticSystem = _storageDataService
            .getHostDiagnosticSystem(hostRef);
      if (diagnosticSystem == null) {
         _logger.error("getAvailableDisksForDiagnosticPartition: Failed to retrieve host's diagnosticSystem.");
         throw new IllegalArgumentException(StorageUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }
      // The partition type is split by StorageUtil into the storage type and diagnostic type
      // arguments of the query.
      DiagnosticPartition.CreateOption[] createOptions = diagnosticSystem.queryPartitionCreateOptions(
            StorageUtil.getStorageType(partitionType), StorageUtil.getDiagnosticType(partitionType));
      // Empty result for null or empty options; the device info is only fetched once there is at
      // least one option.
      if (createOptions == null || createOptions.length == 0) {
         return new ScsiDiskInfo[0];
      }

      // Get host's storage device info
      StorageDeviceInfo deviceInfo = _storageDataService.getHostStorageDeviceInfo(hostRef);

      // One ScsiDiskInfo per create option, in the same order, with the LUN number looked up by
      // the disk's canonical name in the host's device info.
      ScsiDiskInfo[] result = new ScsiDiskInfo[createOptions.length];
      for (int i = 0; i < result.length; i++) {
         result[i] = new ScsiDiskInfo();
         result[i].disk = createOptions[i].disk;
         result[i].lun = StorageUtil.getDiskLunNumber(deviceInfo, result[i].disk.canonicalName);
      }
      return result;
   }

   /**
    * Retrieves a list of ProtocolEndpoint objects for a datastore.
    * Unions the protocolEndpoint array of all entries of DatastoreInfo.vvolDS.hostPE.
    */
   @type("Datastore")
   public ProtocolEndpoint[] getDatastoreProtocolEndpointsData(final ManagedObjectReference datastoreRef) {

      // The same empty array is returned on every early exit below, each after logging why.
      final ProtocolEndpoint[] emptyResult = new ProtocolEndpoint[0];
      Datastore.Info dsInfo = null;
      try {
         dsInfo = (Datastore.Info) QueryUtil.getProperty(_dataService, datastoreRef, "info");
      } catch (Exception exception) {
         _logger.warn("unable to fetch datastore info", exception);
         return emptyResult;
      }

      // Datastores whose info is not vvol info, including a null info, yield an empty array.
      if (!(dsInfo instanceof VvolDatastoreInfo)) {
         _logger.error("datastore info is not of vvol type");
         return emptyResult;
      }

      VvolVolume vvolVolume = ((VvolDatastoreInfo)(dsInfo)).vvolDS;
      if (vvolVolume == null) {
         _logger.warn("vvol volume does not exist");
         return emptyResult;
      }

      VvolVolume.HostProtocolEndpoint[] hostPEs = vvolVolume.hostPE;
      if (hostPEs == null) {
         _logger.warn("host protocol endpoints do not exist");
         return emptyResult;
      }

      // Endpoints are merged by uuid and the first one seen wins. For example, two hostPE entries
      // both listing uuid U give one entry for U. HashMap order means the output order is not that
      // of the input.
      Map<String, ProtocolEndpoint> peMap = new HashMap<String, ProtocolEndpoint>();
      for (VvolVolume.HostProtocolEndpoint hostPE : hostPEs) {
         for (ProtocolEndpoint pe : hostPE.protocolEndpoint) {
            if (!peMap.containsKey(pe.uuid)) {
               peMap.put(pe.uuid, pe);
            }
         }
      }
      return peMap.values().toArray(new ProtocolEndpoint[0]);
   }

   /**
    * Retrieves the id of the kerberos user from the given host.
    */
   @type("HostSystem")
   public String getNfsKerberosUser(ManagedObjectReference hostRef) {
      // The empty string stands for no user: null user info, a null or empty user name, or any
      // exception, which is logged as a warning.
      try {
         NasVolume.UserInfo userInfo = _storageDataService.getHostStorageSystem(hostRef).queryNFSUser();
         if (userInfo == null || StringUtil.isNullOrEmpty(userInfo.user)) {
            return "";
         }
         return userInfo.user;
      } catch (Exception e) {
         _logger.warn("Exception while querying NFS user for host.", e);
         return "";
      }
   }

   /**
    * Builds the endpoint data of one host from the vvol volumes in its mount info. Mount info,
    * device info and multipath state must all be present, else an empty array is returned. Only
    * hostPE entries keyed to this host contribute, and each endpoint uuid appears at most once.
    */
   @type("HostSystem")
   public ProtocolEndpointData[] getHostProtocolEndpointsData(final ManagedObjectReference hostRef)
         throws Exception {

      // hostPE entries are kept only when their key is hostRef.
      final String serverGuid = hostRef.getServerGuid();

      final ProtocolEndpointData[] emptyResult = new ProtocolEndpointData[0];

      FileSystemMountInfo[] mountInfo = _storageDataService.getHostMountInfo(hostRef);
      if (mountInfo == null) {
         _logger.info("host file system volume info is unset");
         return emptyResult;
      }

      StorageDeviceInfo sdi = _storageDataService.getHostStorageDeviceInfo(hostRef);
      if (sdi == null) {
         _logger.info("host storage device info is unset");
         return emptyResult;
      }

      MultipathStateInfo msi = _storageDataService.getHostMultipathStateInfo(hostRef);
      if (msi == null) {
         _logger.info("host multipath state info is unset");
         return emptyResult;
      }

      // Built once per call from device and multipath info and shared by every endpoint in the
      // loop; fillProtocolEndpointData reads its storageDeviceInfo, pstPaths and pstTargets.
      HostStoragePropertyCache cache = new HostStoragePropertyCache(sdi, msi);

      // Use a Linked HashMap to 'de-duplicate' the result and also preserve the insertion order of the input list
      LinkedHashMap<String, ProtocolEndpointData> peMap = new LinkedHashMap<String, ProtocolEndpointData>();
      // Every mount is scanned, but only vvol volumes contribute endpoints; mounts of other volume
      // types are skipped.
      for (FileSystemMountInfo fileSysMntInfo : mountInfo) {
         if (fileSysMntInfo.volume instanceof com.vmware.vim.binding.vim.host.VvolVolume) {
            VvolVolume vvolVolume = (com.vmware.vim.binding.vim.host.VvolVolume) fileSysMntInfo.volume;
            if (vvolVolume.hostPE == null) {
               _logger.info("unable to get host protocol endpoint list");
               continue;
            }

            for (VvolVolume.HostProtocolEndpoint hostPE : vvolVolume.hostPE) {
               // hostPE entries for other hosts are ignored, since the same vvol volume can list
               // endpoints for several hosts.
               if (hostRef.equals(hostPE.key)) {
                  for (ProtocolEndpoint pe : hostPE.protocolEndpoint) {
                     // An endpoint whose fill fails is not stored, so a later vvol volume listing
                     // the same uuid gets another try. For example, if uuid U has no LUN under the
                     // first mount, a second mount listing U is still processed.
                     if (!peMap.containsKey(pe.uuid)) {
                        ProtocolEndpointData peData = new ProtocolEndpointData();
                        if (fillProtocolEndpointData(pe, peData, cache, fileSysMntInfo.mountInfo)) {
                           peMap.put(pe.uuid, peData);
                        }
                     }
                  }
               } // matching hostPE
            } // for each hostPE
         } // vvol volume
      } // for each mountInfo

      // The array follows the order in which endpoints were first stored.
      return peMap.values().toArray(new ProtocolEndpointData[peMap.size()]);
   }

   /**
    * Linear search of the host's SCSI LUNs for the one whose canonical name equals the endpoint's
    * device id; null, with a warning, when the id or LUN list is missing, and plain null when none
    * matches.
    */
   private ScsiLun getUnderlyingLUN(String deviceId, StorageDeviceInfo storDevInfo) {
      if (deviceId == null) {
         _logger.warn("Protocol endpoint deviceId is not provided. Return null.");
         return null;
      }
      if (storDevInfo == null || storDevInfo.scsiLun == null) {
         _logger.warn("Insufficient storage information. Return null.");
         return null;
      }

      for (ScsiLun lun : storDevInfo.scsiLun) {
         if (deviceId.equals(lun.canonicalName)) {
            return lun;
         }
      }

      return null;
   }

   /**
    * Finds the plug store topology device whose lun field equals the given LUN key; null when the
    * topology or its device list is missing or nothing matches.
    */
   private PlugStoreTopology.Device getPeUnderlyingDevice(final String key, final StorageDeviceInfo storDevInfo) {
      if (storDevInfo == null
            || storDevInfo.plugStoreTopology == null
            || storDevInfo.plugStoreTopology.device == null) {
         return null;
      }

      for (PlugStoreTopology.Device device : storDevInfo.plugStoreTopology.device) {
         if (key.equals(device.lun)) {
            return device;
         }
      }
      return null;
   }

   /**
    * Fills the endpoint data and reports whether it is usable. NAS endpoints return true with only
    * the endpoint and accessibility set. Block endpoints need a matching LUN, and false is
    * returned only when none is found, which makes the caller drop the endpoint.
    */
   private boolean fillProtocolEndpointData(
         final ProtocolEndpoint pe,
         final ProtocolEndpointData data,
         final HostStoragePropertyCache cache,
         final MountInfo mountInfo) {
      data.protocolEndpoint = pe;
      // accessible is left unset when no mount info is given.
      if (mountInfo != null) {
         data.accessible = mountInfo.accessible;
      }

      if (ProtocolEndpoint.PEType.nas.toString().equals(pe.peType)) {
         return true;
      }

      // retrieve underlying lun information
      ScsiLun lun = getUnderlyingLUN(pe.deviceId, cache.storageDeviceInfo);
      if (lun == null) {
         _logger.warn("unable to find protocol endpoint LUN");
         return false;
      }

      // device may be null here; it is still passed on to the owner plugin and transport helpers.
      PlugStoreTopology.Device device = getPeUnderlyingDevice(lun.key, cache.storageDeviceInfo);
      data.underlyingLun = lun;
      // The LUN number is derived from the LUN's canonical name within the host's device info.
      data.lunNumber = StorageUtil.getDiskLunNumber(cache.storageDeviceInfo, lun.canonicalName);
      data.ownerPlugin = StorageUtil.getOwnerPluginForDevice(device, cache.storageDeviceInfo.plugStoreTopology);
      data.transport = StorageUtil.getTransportForDevice(device, cache.pstPaths, cache.pstTargets);

      return true;
   }

   /**
    * For each host that has the datastore mounted, finds the endpoint with the given uuid and
    * pairs it with the host's name. Hosts without that endpoint, or whose name cannot be read, are
    * left out; a failed host mount lookup gives an empty array.
    */
   @type("Datastore")
   public DatastoreProtocolEndpointHostData[] getDatastoreProtocolEndpointHostData(
         final ManagedObjectReference datastore, final String protocolEndpointId) throws Exception {

      final List<DatastoreProtocolEndpointHostData> result = new LinkedList<DatastoreProtocolEndpointHostData>();
      Datastore.HostMount[] hostMounts = null;
      try {
         hostMounts = (Datastore.HostMount[]) QueryUtil.getProperty(_dataService,
               datastore, HOST_MOUNT_PROPERTY);
      } catch (Exception e) {
         _logger.error("unable to retrieve host mount for datastore", e);
         return new DatastoreProtocolEndpointHostData[0];
      }

      if (hostMounts == null || hostMounts.length == 0) {
         _logger.error("no hosts are mounted to datastore");
         return new DatastoreProtocolEndpointHostData[0];
      }

      for (final Datastore.HostMount hostMount : hostMounts) {
         // Null entries, entries without mount info and mounts explicitly flagged as not mounted
         // are skipped; a null mounted flag counts as mounted.
         if (hostMount == null
               || hostMount.mountInfo == null
               || (hostMount.mountInfo.mounted != null && !hostMount.mountInfo.mounted)) {
            continue;
         }

         final ManagedObjectReference hostRef = hostMount.key;
         DatastoreProtocolEndpointHostData peHostData = new DatastoreProtocolEndpointHostData();

         // Get all Protocol Endpoints for host
         ProtocolEndpointData[] protocolEndpoints = getHostProtocolEndpointsData(hostRef);
         for (ProtocolEndpointData peData : protocolEndpoints) {
            if (peData == null
                  || peData.protocolEndpoint == null
                  || peData.protocolEndpoint.uuid == null
                  || !peData.protocolEndpoint.uuid.equals(protocolEndpointId)) {
               continue;
            }
            try {
               // Endpoint uuids in the host array are unique, so at most one entry matches. If its
               // host name lookup fails, the error is logged, peData stays null and the host is
               // left out.
               peHostData.hostURL = (String) QueryUtil.getProperty(_dataService, hostRef, "name");
               peHostData.peData = peData;
               break;
            } catch (Exception e) {
               _logger.error("could not get the Host name", e);
            }
         }

         // Only hosts where the endpoint was found and named are added.
         if (peHostData.peData != null) {
            result.add(peHostData);
         }

      }
      return result.toArray(new DatastoreProtocolEndpointHostData[0]);
   }

   /**
    * For a HostSystem, the host capability check must pass first. For every type, the answer is
    * true only when StorageUtil finds a vvol manager for the reference's server GUID. Any
    * exception is logged and gives false.
    */
   @type("Folder,Datacenter,ClusterComputeResource,HostSystem")
   public boolean getVvolStorageSupported(final ManagedObjectReference moRef) {
      try {
         // The type string is compared with the simple class name, so only host references get the
         // capability check.
         if (moRef.getType().equals(HostSystem.class.getSimpleName())) {
            if (!vvolStorageSupportedOnHost(moRef)) {
               return false;
            }
         }
         return (StorageUtil.getVasaVvolManager(moRef.getServerGuid())) != null;
      } catch (Exception exception) {
         _logger.error(exception);
      }
      return false;
   }

   /**
    * Reads the host capability and treats a null capability, or a null
    * virtualVolumeDatastoreSupported flag, as not supported; exceptions are logged and give false.
    */
   private boolean vvolStorageSupportedOnHost(final ManagedObjectReference hostRef) {
      try {
         Capability capability = (Capability) QueryUtil.getProperty(_dataService,
               hostRef, HOST_CAPABILITY_PROPERTY);
         if (capability == null) {
            _logger.warn("unable to retrieve host capabilities");
            return false;
         }
         return (capability.virtualVolumeDatastoreSupported != null)
               && capability.virtualVolumeDatastoreSupported;
      } catch (Exception exception) {
         _logger.error(exception);
      }
      return false;
   }

}
