/*
 * Serves storage-related properties of hosts and datastores to a data query layer, with each
 * public method tagged by the object type it answers for. Generic properties are read through the
 * DataService with QueryUtil.getProperty, while host storage managers and storage info come from
 * the StorageDataService. Host protocol endpoint data is built by walking the host's mounts,
 * keeping the endpoints listed for that host, deduplicating them by uuid and filling LUN, owner
 * plugin and transport details from a HostStoragePropertyCache. The datastore-level endpoint host
 * query reuses that host query once per mounted host, and the two services set in the constructor
 * are the only instance state.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.ExtendedElementDescription;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.fault.NotSupportedHostForVFlash;
import com.vmware.vim.binding.vim.host.CacheConfigurationManager;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.host.DiagnosticPartition;
import com.vmware.vim.binding.vim.host.DiagnosticSystem;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.HppPathSelectionPolicyOption;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.host.MultipathInfo;
import com.vmware.vim.binding.vim.host.MultipathStateInfo;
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
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vsphere.client.storage.DatastoreProtocolEndpointHostData;
import com.vmware.vsphere.client.storage.DiagnosticPartitionType;
import com.vmware.vsphere.client.storage.ProtocolEndpointData;
import com.vmware.vsphere.client.storage.ScsiDiskInfo;
import com.vmware.vsphere.client.storage.StorageDataService;
import com.vmware.vsphere.client.storage.i18n.I18nUtil;
import com.vmware.vsphere.client.storage.util.HostStoragePropertyCache;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StoragePropertyProvider implements PropertyProviderBean {
   private static final Log _logger = LogFactory
            .getLog(StoragePropertyProvider.class);
   
   private static final String HOST_CAPABILITY_PROPERTY = "capability";
   /**
    * Dotted property path into the host capability object; isHppSupportedOnHost reads it directly
    * as a Boolean.
    */
   private static final String CAPABILITY_IS_HPP_SUPPORTED_PROPERTY = HOST_CAPABILITY_PROPERTY + ".hppPspSupported";
   private static final String HOST_MOUNT_PROPERTY = "hostMount";
   /**
    * Simple class name of the vFlash fault; getAvailableSsdsForVFlash looks for it as a substring
    * of a SystemError message rather than catching the fault type.
    */
   private static final String NOT_SUPPORTED_HOST_FOR_VFLASH_FAULT = NotSupportedHostForVFlash.class.getSimpleName();
   private DataService _dataService;
   private StorageDataService _storageDataService;
   
   /**
    * Both services are required by nearly every query method; neither is checked for null here.
    */
   public StoragePropertyProvider(DataService dataService, StorageDataService storageDataService) {
      this._dataService = dataService;
      this._storageDataService = storageDataService;
   }
   
   @type("HostSystem")
   public StorageDeviceInfo getStorageDeviceInfo(ManagedObjectReference hostRef) throws Exception {
      // A null host is rejected up front instead of being passed on to the storage data service.
      if (hostRef == null) {
         throw new IllegalArgumentException("hostRef cannot be null");
      }
      return _storageDataService.getHostStorageDeviceInfo(hostRef);
   }

   @type("Datastore")
   public String getVStorageSupport(ManagedObjectReference dsRef,
         ManagedObjectReference hostRef) throws Exception {
      // Stays vStorageUnknown when the datastore has no mount for this host or when none of the
      // host's mounts has a matching path.
      String result = FileSystemMountInfo.VStorageSupportStatus.vStorageUnknown.toString();
      
      if (dsRef == null) {
         String errorMessage = I18nUtil.getLocalizedString("error.invalidDatastore");
         throw new IllegalArgumentException(errorMessage);
      }
       
      // The datastore's host mounts are scanned for the entry whose key equals hostRef; a null
      // hostRef therefore never matches and the result stays unknown.
      Datastore.HostMount[] hostMounts = (Datastore.HostMount[]) QueryUtil.getProperty(_dataService, dsRef, HOST_MOUNT_PROPERTY);
      Datastore.HostMount dsHostMount = null;
      if (hostMounts != null) {
         for (Datastore.HostMount hostMount : hostMounts) {
            if (hostMount.key.equals(hostRef)) {
               dsHostMount = hostMount;
               break;
            }
         }
      }
      if (dsHostMount != null) {
         // The datastore mount and the host-side mount are linked only by their mount path string.
         FileSystemMountInfo[] fileSystemMountInfos = _storageDataService.getHostMountInfo(hostRef);
         for (FileSystemMountInfo fileSystemMountInfo : fileSystemMountInfos) {
            if (fileSystemMountInfo.mountInfo.path.equals(dsHostMount.mountInfo.path)) {
               result = fileSystemMountInfo.vStorageSupport;
               // A matching mount with no vStorageSupport value counts as vStorageUnsupported, not
               // unknown, so a matched mount with null support yields the unsupported string.
               if (fileSystemMountInfo.vStorageSupport == null) {
                  result = FileSystemMountInfo.VStorageSupportStatus.vStorageUnsupported.toString();
               }
               break;
            }
         }
         
      }
      
      return result;
   }

   @type("HostSystem")
   public DiskPartitionInfo getDiskPartitionInfo(ManagedObjectReference hostRef,
         String devicePath) throws Exception {
      // A null or empty device path returns null without contacting the host.
      if (devicePath == null || devicePath.length() == 0) {
         return null;
      }
      StorageSystem storageSystem = _storageDataService.getHostStorageSystem(hostRef);
      if (storageSystem == null)
      {
         _logger.error("getVmfsDatastoreCreateOptions: Failed to retrieve host's storageSystem.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }
      
      // Only one device path is requested, so element 0 is taken as that device's partition info.
      DiskPartitionInfo[] diskPartitionInfos = storageSystem.retrieveDiskPartitionInfo( new String[] {devicePath});
      if (diskPartitionInfos == null) {
         return null;
      } else 
      {
         return diskPartitionInfos[0];
      }
   }

   @type("HostSystem")
   public VmfsVolume.ConfigOption[] getVmfsConfigOption(
         ManagedObjectReference hostRef) throws Exception {
      StorageSystem storageSystem = _storageDataService.getHostStorageSystem(hostRef);
      if (storageSystem == null)
      {
         _logger.error("getVmfsConfigOption: Failed to retrieve host's vmfs configOptions.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }
      
      // The host's answer is returned unchanged, including a null array.
      VmfsVolume.ConfigOption[] vmfsConfigOptions = storageSystem.queryVmfsConfigOption();
      return vmfsConfigOptions;
   }

   /**
    * Query the hosts for their SSD cache configurations
    * 
    * @param hostRef Host reference
    * @return The host's list of SSD cache configurations
    * @throws Exception
    */
   @type("HostSystem")
   public CacheConfigurationManager.CacheConfigurationInfo[] getHostCacheConfigurationInfo(
         ManagedObjectReference hostRef) throws Exception {
      CacheConfigurationManager configManager = _storageDataService.getHostCacheConfigurationManager(hostRef);
      
      // A host without a cache configuration manager yields an empty array, so callers can iterate
      // without a null check.
      if (configManager == null) {
         return new CacheConfigurationManager.CacheConfigurationInfo[0];
      } else {
         return configManager.getCacheConfigurationInfo();
      }
   }
   
   /**
    * 
    * Retrieves the list of SSDs that are eligible for vFlash provisioning. 
    * 
    * @param hostRef Host systemManagedObjectReference
    * @throws Exception
    * @return list of the available SSDs for the host
    */
   @type("HostSystem")
   public ScsiDisk[] getAvailableSsdsForVFlash(ManagedObjectReference hostRef) throws Exception {
      ScsiDisk[] ssds = null;
      
      StorageSystem storageSystem = _storageDataService.getHostStorageSystem(hostRef);
      if (storageSystem == null)
      {
         _logger.error("getAvailableSsdsForVFlash: Failed to retrieve host's storageSystem.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }
      
      try {
         // Null is passed as the query argument, and the host's answer is returned as it stands.
         ssds = storageSystem.queryAvailableSsds(null);
      } catch (SystemError e) {
         String systemErrorMsg = e.getMessage();
         // keep compatibility with old APIs
         if (systemErrorMsg != null && systemErrorMsg.contains(NOT_SUPPORTED_HOST_FOR_VFLASH_FAULT)) {
            _logger.info("Unable to retrieve available SSDs for Flash Read Cache. This is expected for hosts " +
                  "with a version less than 5.5.");
         } else {
            throw e;
         }
      }
      return ssds;
   }
   
   /**
    * Fetches and returns the host VFFS file system information.
    * In case of failure, it returns null.
    * 
    * @param hostRef The host system managed object reference
    * @return The VFFS file system mount info or null
    */
   @type("HostSystem")
   public FileSystemMountInfo getVffsFileSystemMountInfo(ManagedObjectReference hostRef) {
      // Every failure, including errors from the storage data service, is logged at info level and
      // turns into a null result.
      try {
         FileSystemMountInfo[] mountInfos = _storageDataService.getHostMountInfo(hostRef);
         if (mountInfos != null) {
            for (FileSystemMountInfo mountInfo : mountInfos) {
               // The first mount whose volume is a VFFS volume wins; later VFFS mounts are
               // ignored.
               if (mountInfo.volume instanceof VffsVolume) {
                  return mountInfo;
               }
            }
         }
      } catch (Exception e) {
         _logger.info("cannot retrieve VFFS information", e);
      }
      return null;
   }
   
   /**
    * Fetches possible path selection policies for a given host reference.
    * 
    * @param hostRef
    *           The host system managed object reference
    * @return an array of PathSelectionPolicyOption objects
    */
   @type("HostSystem")
   public PathSelectionPolicyOption[] getPathSelectionPolicyOptions(
         ManagedObjectReference hostRef) throws Exception {
      // The host storage system is used directly, without the null check done by the other
      // storage-system queries.
      return _storageDataService.getHostStorageSystem(hostRef).queryPathSelectionPolicyOptions();
   }
   
   /**
    * Gets the HPP path selection policy options of the host, keeping only
    * the known parameters and localizing their descriptions.
    * 
    * @param  hostRef - The host system managed object reference
    * @return an array of HppPathSelectionPolicyOption objects, empty if the
    * host does not support HPP.
    * @throws Exception
    */
   @type("HostSystem")
   public HppPathSelectionPolicyOption[] getHppPathSelectionPolicyOptions(
         ManagedObjectReference hostRef) throws Exception {
      // HPP support is checked first; a false or unreadable capability gives an empty array
      // without querying the policy options.
      if (isHppSupportedOnHost(hostRef)) {
         HppPathSelectionPolicyOption[] options = _storageDataService.getHostStorageSystem(hostRef).queryHppPathSelectionPolicyOptions();
         
         // Each option is changed in place: its parameter list is replaced by a filtered copy and
         // its descriptions are localized.
         for (HppPathSelectionPolicyOption op : options) {
            ArrayList<HppPathSelectionPolicyOption.HppPspParameterInfo> validParameters = new ArrayList<HppPathSelectionPolicyOption.HppPspParameterInfo>();
            if (op.paramInfo != null) {
               for (HppPathSelectionPolicyOption.HppPspParameterInfo parameter : op.paramInfo) {
                  // A parameter survives only if its paramMapping names a public field of
                  // MultipathInfo.HppLogicalUnitPolicy; kept parameters get their description
                  // localized.
                  if (isHppParameterValid(parameter.paramMapping)) {
                     validParameters.add(parameter);
                     localizeExtendedElementDescription(parameter.paramDescription, false);
                  }
               }
            }
            
            // The filtered list replaces paramInfo even when the original was null, so every
            // returned option has a non-null, possibly empty, parameter array.
            op.paramInfo = validParameters.toArray(new HppPathSelectionPolicyOption.HppPspParameterInfo[0]);            
            // The policy description is localized with omitSummaryIfMissing false, so its summary
            // is always overwritten by a non-null lookup result.
            localizeExtendedElementDescription(op.policy, false);
         }
         return options;
      }
      
      return new HppPathSelectionPolicyOption[0];
   }
   
   /**
    * Fetches the storage array type policies the host supports.
    * 
    * @param hostRef
    *           The host system managed object reference
    * @return an array of StorageArrayTypePolicyOption objects
    */
   @type("HostSystem")
   public StorageArrayTypePolicyOption[] getStorageArrayTypePolicyOptions(
         ManagedObjectReference hostRef) throws Exception {
      // Delegates straight to the host storage system with no null check or post-processing.
      return _storageDataService.getHostStorageSystem(hostRef).queryStorageArrayTypePolicyOptions();
   }
   
   /**
    * Gets the active diagnostic partition for the host.
    * 
    * @param hostRef The host system managed object reference
    * 
    * @return The active diagnostic partition.
    * @throws Exception 
    */
   @type("HostSystem")
   public DiagnosticPartition getActiveDiagnosticPartition(
         ManagedObjectReference hostRef) throws Exception {
      DiagnosticSystem diagnosticSystem = _storageDataService.getHostDiagnosticSystem(hostRef);
      // A missing diagnostic system is logged and reported as a localized IllegalArgumentException
      // rather than a null partition.
      if (diagnosticSystem == null) {
         _logger.error("getActivePartition: Failed to retrieve host's diagnosticSystem.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }
      return diagnosticSystem.getActivePartition();
   }
   
   /**
    * Queries the list of possible create options for a diagnostic partition
    * for the specified disk type.
    * 
    * 
    * @param hostRef The host system managed object reference
    * @param partitionType The diagnostic partition type we need to discover
    * @return The list of disks that can host a diagnostic partition.
    * @throws Exception 
    */
   @type("HostSystem")
   public ScsiDiskInfo[] getAvailableDisksForDiagnosticPartition (
         ManagedObjectReference hostRef, DiagnosticPartitionType partitionType) throws Exception {
      DiagnosticSystem diagnosticSystem = _storageDataService.getHostDiagnosticSystem(hostRef);
      if (diagnosticSystem == null) {
         _logger.error("getAvailableDisksForDiagnosticPartition: Failed to retrieve host's diagnosticSystem.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }
      
      // The requested partition type is split by StorageUtil into the storage type and diagnostic
      // type the host query expects.
      DiagnosticPartition.CreateOption[] createOptions
               = diagnosticSystem.queryPartitionCreateOptions(StorageUtil.getStorageType(partitionType),
                                                              StorageUtil.getDiagnosticType(partitionType));
      // With no create options the result is empty and the host's storage device info is never
      // fetched.
      if (createOptions == null || createOptions.length == 0) {
         return new ScsiDiskInfo[0];
      } else {
         // Device info is fetched once and shared by the LUN lookups of every disk in the loop.
         StorageDeviceInfo deviceInfo = _storageDataService.getHostStorageDeviceInfo(hostRef);
         ScsiDiskInfo[] result = new ScsiDiskInfo[createOptions.length];
         for (int i = 0; i < result.length; i++) {
            result[i] = new ScsiDiskInfo();
            result[i].disk = createOptions[i].disk;
            // The LUN number is resolved from the disk's canonical name against the host's device
            // info.
            result[i].lun = StorageUtil.getDiskLunNumber(deviceInfo, result[i].disk.canonicalName);
         }
         
         return result;
      }
   }
   
   @type("Datastore")
   public ProtocolEndpoint[] getDatastoreProtocolEndpointsData(ManagedObjectReference datastoreRef) {
     // One shared empty array is returned on every failure path below.
     ProtocolEndpoint[] emptyResult = new ProtocolEndpoint[0];

     Datastore.Info dsInfo = null;

     try {
       dsInfo = (Datastore.Info) QueryUtil.getProperty(_dataService, datastoreRef, "info");
     } catch (Exception exception) {
       _logger.warn("unable to fetch datastore info", exception);
       return emptyResult;
     }

     // Any datastore info that is not vVol info, including null, ends with an empty result.
     if (!(dsInfo instanceof VvolDatastoreInfo)) {
       _logger.error("datastore info is not of vvol type");
       return emptyResult;
     }

     VvolVolume vvolVolume = ((VvolDatastoreInfo) dsInfo).vvolDS;
     if (vvolVolume == null) {
       _logger.warn("vvol volume does not exist");
       return emptyResult;
     }

     VvolVolume.HostProtocolEndpoint[] hostPEs = vvolVolume.hostPE;
     if (hostPEs == null) {
       _logger.warn("host protocol endpoints do not exist");
       return emptyResult;
     }
     

     // Endpoints are merged across all hosts by uuid, and the first one seen for a uuid is kept;
     // HashMap gives no defined order for the returned array.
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

   @type("HostSystem")
   public ProtocolEndpointData[] getHostProtocolEndpointsData(ManagedObjectReference hostRef)
        throws Exception {
     final String serverGuid = hostRef.getServerGuid();
     ProtocolEndpointData[] emptyResult = new ProtocolEndpointData[0];

     // Mount info, storage device info and multipath state are all required; if any of them is
     // null the method returns an empty array.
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
     
     // The cache is built once per call from device and multipath info and is then shared by every
     // endpoint lookup below.
     HostStoragePropertyCache cache = new HostStoragePropertyCache(sdi, msi);
     // Insertion order keeps endpoints in the order they are first met across mounts, keyed by
     // uuid so each endpoint appears once.
     LinkedHashMap<String, ProtocolEndpointData> peMap = new LinkedHashMap<String, ProtocolEndpointData>();

     for (FileSystemMountInfo fileSysMntInfo : mountInfo) {
       // Only vVol mounts carry protocol endpoints; other file systems are skipped.
       if (!(fileSysMntInfo.volume instanceof VvolVolume)) {
         continue;
       }

       VvolVolume vvolVolume = (VvolVolume) fileSysMntInfo.volume;
       if (vvolVolume.hostPE == null) {
         _logger.info("unable to get host protocol endpoint list");
         continue;
       }

       for (VvolVolume.HostProtocolEndpoint hostPE : vvolVolume.hostPE) {
         // A vVol volume lists endpoints for every host that sees it; only the entry keyed by this
         // host is used.
         if (!hostRef.equals(hostPE.key)) {
           continue;
         }

         for (ProtocolEndpoint pe : hostPE.protocolEndpoint) {
           // Once a uuid is recorded, later mounts do not overwrite it, so accessibility comes
           // from the first mount that produced it.
           if (peMap.containsKey(pe.uuid)) {
             continue;
           }

           ProtocolEndpointData peData = new ProtocolEndpointData();
           // An endpoint whose fill fails is not recorded, so a later vVol mount listing the same
           // uuid gets another chance to add it.
           if (fillProtocolEndpointData(pe, peData, cache, fileSysMntInfo.mountInfo)) {
             peMap.put(pe.uuid, peData);
           }
         }
       }
     }

     return peMap.values().toArray(new ProtocolEndpointData[peMap.size()]);
   }

   /**
    * Retrieves the currently used ScsiLUN by the protocol endpoint
    *
    * @param deviceId protocol endpoint's device ID.
    * @param storDevInfo storage device info.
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
    * Finds the plug store topology device backed by the LUN with the given key.
    */
   private PlugStoreTopology.Device getPeUnderlyingDevice(String key, StorageDeviceInfo storDevInfo) {
     if (storDevInfo == null || storDevInfo.plugStoreTopology == null ||
         storDevInfo.plugStoreTopology.device == null) {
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
    * Fills data from the endpoint and the host caches and returns false only when a block
    * endpoint's LUN cannot be found; the caller then drops data.
    */
   private boolean fillProtocolEndpointData(
       ProtocolEndpoint pe,
       ProtocolEndpointData data,
       HostStoragePropertyCache cache,
       MountInfo mountInfo) {

     data.protocolEndpoint = pe;

     // Without a mount info, accessible keeps its default value.
     if (mountInfo != null) {
       data.accessible = mountInfo.accessible;
     }

     // no further data for NFS protocol endpoints
     if (ProtocolEndpoint.PEType.nas.toString().equals(pe.peType)) {
       return true;
     }

     ScsiLun lun = getUnderlyingLUN(pe.deviceId, cache.storageDeviceInfo);
     if (lun == null) {
       _logger.warn("unable to find protocol endpoint LUN");
       return false;
     }

     // The device may be null when the plug store topology has no entry for this LUN; it is still
     // handed to StorageUtil below.
     PlugStoreTopology.Device device = getPeUnderlyingDevice(lun.key, cache.storageDeviceInfo);

     data.underlyingLun = lun;
     // LUN number, owner plugin and transport are all derived from the same cached device info,
     // and transport also uses the cached paths and targets.
     data.lunNumber = StorageUtil.getDiskLunNumber(cache.storageDeviceInfo, lun.canonicalName);
     data.ownerPlugin = StorageUtil.getOwnerPluginForDevice(device,
         cache.storageDeviceInfo.plugStoreTopology);
     data.transport = StorageUtil.getTransportForDevice(device,
         cache.pstPaths,
         cache.pstTargets);

     return true;
   }
   
   @type("Datastore")
   public DatastoreProtocolEndpointHostData[] getDatastoreProtocolEndpointHostData(
                                                 ManagedObjectReference datastore,
                                                 String protocolEndpointId) throws Exception {
     List<DatastoreProtocolEndpointHostData> result = new LinkedList<DatastoreProtocolEndpointHostData>();
     
     Datastore.HostMount[] hostMounts = null;
     
     try {
       hostMounts = (Datastore.HostMount[]) QueryUtil.getProperty(_dataService, datastore, HOST_MOUNT_PROPERTY);
     } catch (Exception e) {
       _logger.error("unable to retrieve host mount for datastore", e);
       return new DatastoreProtocolEndpointHostData[0];       
     }
     
     // A null or empty host mount list gives an empty result.
     if (hostMounts == null || hostMounts.length == 0) {
       _logger.error("no hosts are mounted to datastore");
       return new DatastoreProtocolEndpointHostData[0];
     }
     
     for (Datastore.HostMount hostMount : hostMounts) {
       if (hostMount == null || hostMount.mountInfo == null) {
         continue;
       }
       
       // host is not mounted
       if (!(hostMount.mountInfo.mounted == null || hostMount.mountInfo.mounted)) {
         continue;
       }
       
       ManagedObjectReference hostRef = hostMount.key;
       
       DatastoreProtocolEndpointHostData peHostData = new 
                                         DatastoreProtocolEndpointHostData();
       
       // The full endpoint list is rebuilt for each host; exceptions from it are not caught here
       // and propagate to the caller.
       ProtocolEndpointData[] protocolEndpoints =  getHostProtocolEndpointsData(hostRef);
       for(ProtocolEndpointData peData : protocolEndpoints) {
         if (peData == null || peData.protocolEndpoint == null || 
             peData.protocolEndpoint.uuid == null) {
           continue;
         }
         
         // On a uuid match the host name is read into hostURL; if that read fails, peData stays
         // null and, since uuids are unique per host list, the host is left out.
         if (peData.protocolEndpoint.uuid.equals(protocolEndpointId) ){
           try {
             peHostData.hostURL = (String) QueryUtil.getProperty(_dataService, hostRef, "name");
             peHostData.peData = peData;
             break;
           } catch(Exception e) {
             _logger.error("could not get the Host name", e);
           }
         }
       }
       // Hosts with no endpoint matching protocolEndpointId contribute nothing to the result.
       if (peHostData.peData != null) {
         result.add(peHostData);
       }
     }
     
     return result.toArray(new DatastoreProtocolEndpointHostData[0]);
   }
   
   @type("Folder,Datacenter,ClusterComputeResource,HostSystem")
   public boolean getVvolStorageSupported(ManagedObjectReference moRef) {
     try {
       // check if vvol is supported on the host
       if (moRef.getType().equals(HostSystem.class.getSimpleName()) &&
           !vvolStorageSupportedOnHost(moRef)) {
         return false;
       }

       // check if there is a provider registered on the vc this host is managed by
       return StorageUtil.getVasaVvolManager(moRef.getServerGuid()) != null;
     } catch (Exception exception) {
       _logger.error(exception);
       return false;
     }
   }

   /**
    * Reads the host capability object; a missing capability, a null flag or any error counts as
    * unsupported.
    */
   private boolean vvolStorageSupportedOnHost(ManagedObjectReference hostRef) {
     try {
       Capability capability = (Capability) QueryUtil.getProperty(_dataService,
                                                                  hostRef,
                                                                  HOST_CAPABILITY_PROPERTY);

       if (capability == null) {
         _logger.warn("unable to retrieve host capabilities");
         return false;
       }

       return capability.virtualVolumeDatastoreSupported != null &&
              capability.virtualVolumeDatastoreSupported;
     } catch (Exception exception) {
       _logger.error(exception);
       return false;
     }
   }
   
   /**
    * Reads the nested capability flag as a Boolean; a null value fails on unboxing, and that
    * NullPointerException is caught here and returned as false.
    */
   private boolean isHppSupportedOnHost(ManagedObjectReference hostRef) {
      try {
         return (Boolean) QueryUtil.getProperty(_dataService, hostRef, CAPABILITY_IS_HPP_SUPPORTED_PROPERTY);
      } catch (Exception exception) {
         _logger.error(exception);
         return false;
      }
   }

   /**
    * Validity is tested by reflection: Class.getField finds only public fields, so a private field
    * or a null name (NullPointerException, caught by the second handler) gives false.
    */
   private boolean isHppParameterValid(String parameterMapping) {
      boolean paramVisible = false;
      try {
         MultipathInfo.HppLogicalUnitPolicy.class.getField(parameterMapping);
         
         // if no exception is thrown we get here
         paramVisible = true;
      } 
      catch (NoSuchFieldException nsfe) { _logger.info(String.format("Field was not found %s - %s.", parameterMapping, nsfe.getMessage())); }
      catch (Exception e) { _logger.info(String.format("Error when extracting field %s - %s.", parameterMapping, e.getMessage())); }
      return paramVisible;
   }

   /**
    * Replaces label and summary in place with catalog messages under messageCatalogKeyPrefix; a
    * null description or an empty prefix leaves everything unchanged.
    */
   public static void localizeExtendedElementDescription(ExtendedElementDescription description, boolean omitSummaryIfMissing) {
      if (description == null) { return; }
      
      String prefix = description.messageCatalogKeyPrefix;
      if (prefix == null || prefix.isEmpty()) { return; }
      
      // make sure the key prefix ends with a dot
      if (!prefix.endsWith(".")) { prefix = prefix.concat("."); }
      String descriptionLabel = LocalizationUtil.getLocalizedMessage(prefix + "label", description.messageArg, -1);
      // The label is overwritten whenever the lookup returns non-null, with no check for a missing
      // catalog entry.
      if (descriptionLabel != null ) { description.label = descriptionLabel; }
      
      String summaryKey = prefix + "summary";
      String descriptionSummary = LocalizationUtil.getLocalizedMessage(summaryKey, description.messageArg, -1);
      
      if (descriptionSummary != null) {
         // if the summary is missing in the resources, the localized summary has the same value as the summaryKey;
         // then with omitSummaryIfMissing the description keeps its own summary
         if (!summaryKey.equals(descriptionSummary) || !omitSummaryIfMissing) {
            description.summary = descriptionSummary;
         }
      }
   }
}
