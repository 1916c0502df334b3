/*
 * Answers data-service property queries on datastores and hosts for the storage views. It covers
 * VMFS create, extend and expand options, disks usable for VMFS, device and extent multipathing
 * data, I/O shares, VVOL storage providers, unique datastore names and file-transfer URLs. Most
 * methods validate their references, read properties through the DataService with QueryUtil, and
 * call the host's DatastoreSystem or StorageSystem obtained from StorageDataService. Private
 * helpers merge those results into DTOs such as ScsiDiskInfo, VmfsExtentInfo and
 * DeviceMultipathingInfo. File URLs point either straight at an ESX host of version 6.5 or later,
 * with a service ticket, or at the VC service URL when no such host is reachable.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.VimVasaProviderInfo;
import com.vmware.vim.binding.vim.host.DatastoreSystem;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.MultipathInfo;
import com.vmware.vim.binding.vim.host.MultipathStateInfo;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.ScsiDisk;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vim.host.UnresolvedVmfsExtent;
import com.vmware.vim.binding.vim.host.UnresolvedVmfsVolume;
import com.vmware.vim.binding.vim.host.VmfsDatastoreExpandSpec;
import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreOption;
import com.vmware.vim.binding.vim.host.VvolDatastoreInfo;
import com.vmware.vim.binding.vim.host.VvolVolume;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.common.util.ObjectNamesRetriever;
import com.vmware.vsphere.client.storage.DatastoreCreateOptionsQuerySpec;
import com.vmware.vsphere.client.storage.DatastoreFilePathsSpec;
import com.vmware.vsphere.client.storage.DatastoreIncreaseOptionsQuerySpec;
import com.vmware.vsphere.client.storage.DeviceMultipathingInfo;
import com.vmware.vsphere.client.storage.FileTransferEndpoint;
import com.vmware.vsphere.client.storage.ScsiDiskInfo;
import com.vmware.vsphere.client.storage.StorageDataService;
import com.vmware.vsphere.client.storage.VmfsExtentInfo;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;
import com.vmware.vsphere.client.storage.util.HostStoragePropertyCache;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.utils.URIBuilder;

public class DatastorePropertyProvider implements PropertyProviderBean {
   private static final String NAME = "name";
   private static final String PARENT = "parent";

   private static final String DS_INFO_PROPERTY = "info";
   private static final String HOST_CONNECTION_STATE_PROPERTY = "runtime.connectionState";
   private static final String HOST_NAME_PROPERTY = "name";
   private static final String HOST_VERSION_PROPERTY = "config.product.version";
   private static final String HOST_MOUNT_PROPERTY = "hostMount";
   /**
    * Relationship followed from a datastore to its parent storage pod; a datastore outside any pod
    * yields no related value.
    */
   private static final String STORAGE_POD_RELATIONSHIP = "parentPod";
   /**
    * Path into the pod's Storage DRS configuration; its boolean value tells whether SDRS is
    * enabled for the pod.
    */
   private static final String SDRS_ENABLED_PROPERTY = 
         "podStorageDrsEntry.storageDrsConfig.podConfig.enabled";
   /**
    * The "_length" suffix asks the data service for the size of the datastore's vm relation, which
    * is read back as an Integer.
    */
   private static final String DATASTORE_VMS_COUNT = "vm._length";
   private static final String DATACENTER = "datacenterId";
   private static final String DATASTORE_PATH = "datastorePath";
   private static final String DC_PATH_PARAM = "dcPath";
   private static final String DS_NAME_PARAM = "dsName";
   private static final String FOLDER_ENDPOINT = "/folder/";
   /**
    * Fixed datacenter path used in URLs that address a host directly, instead of a datacenter
    * inventory path.
    */
   private static final String ESX_DATACENTER_NAME = "ha-datacenter";
   private static final String ESX_ENDPOINT_PROTOCOL = "https://";
   /**
    * Lowest host version whose URLs are handed out for direct file transfer; older hosts fall back
    * to proxy URLs.
    */
   private static final Version VERSION_65 = new Version("6.5.0");
   
   /**
    * Splits a datastore path such as "[ds1] vm/vm.vmx" into datastoreName "ds1" and filePath
    * "vm/vm.vmx". The lazy name group stops at the first closing bracket, and at most one space
    * and one slash are dropped before the file path.
    */
   private static final Pattern DATASTORE_PATH_PATTERN = Pattern.compile(
         "^\\[(?<datastoreName>.*?)\\]\\s{0,1}/{0,1}(?<filePath>.*)");

   private static final String FILE_PATH_GROUP = "filePath";

   /**
    * Localized base name for new datastores, also passed to the name retriever when existing names
    * are collected.
    */
   private static final String DEFAULT_DATASTORE_NAME =
         StorageUtil.getLocalizedString("datastore.defaultName");
   private static final String DATASTORE_TYPE = Datastore.class.getSimpleName();
   private static final Log _logger = LogFactory
         .getLog(DatastorePropertyProvider.class);

   /**
    * The data service backs every property read, the authorization service gates host choice in
    * getConnectedHostForDatastore, and the storage data service supplies host storage subsystems.
    */
   private LegacyAuthorizationService _authorizationService;
   private DataService _dataService;
   private StorageDataService _storageDataService;

   public DatastorePropertyProvider(LegacyAuthorizationService authorizationService,
                                    DataService dataService,
                                    StorageDataService storageDataService) {
      _authorizationService = authorizationService;
      _dataService = dataService;
      _storageDataService = storageDataService;
   }

   /**
    * Exposes getConnectedHostForDatastore as a datastore property; the result is null when no
    * mounting host qualifies.
    */
   @type("Datastore")
   public ManagedObjectReference getConnectedHost(ManagedObjectReference dsRef) throws Exception {
      return getConnectedHostForDatastore(dsRef);
   }

   /**
    * Returns expand plus extend options when the chosen disk is flagged expandable, and otherwise
    * only extend options for that disk's device path. spec.host selects the host whose
    * DatastoreSystem is queried, so the spec checks must run before the lookup.
    */
   @type("Datastore")
   public VmfsDatastoreOption[] getVmfsDatastoreIncreaseOptions(ManagedObjectReference datastoreRef,
                                                         DatastoreIncreaseOptionsQuerySpec spec)
      throws Exception {
      if (datastoreRef == null) {
         _logger.error("getVmfsDatastoreIncreaseOptions: datastoreRef can't be null.");
         throw new IllegalArgumentException(
               StorageUtil.getLocalizedString("error.invalidDatastore"));
      }
      validateDatastoreIncreaseOptionsQuerySpec(spec);

      DatastoreSystem datastoreSystem = _storageDataService.getHostDatastoreSystem(spec.host);
      if (datastoreSystem == null) {
         _logger.error("Failed to retrieve host's DatastoreSystem.");
         throw new IllegalArgumentException(
               StorageUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }

      // expandable is the flag that populateExpandableProperties sets on disks matched by an
      // expand option of this datastore.
      if (spec.scsiDiskInfo.expandable) {
         VmfsDatastoreOption[] expandOptions =
               getExpandAndExtendOptions(datastoreRef, datastoreSystem, spec);

         return expandOptions;
      }

      // False is the suppressExpandCandidates argument, so disks that could also be expanded are
      // still offered as extend candidates on this path.
      VmfsDatastoreOption[] extendOptions = 
         datastoreSystem.queryVmfsDatastoreExtendOptions(datastoreRef,
                                                       spec.scsiDiskInfo.disk.devicePath,
                                                       false);

      return extendOptions;
   }

   /**
    * Queries VMFS create options for one disk on a host at the requested VMFS major version. The
    * spec is validated before the host lookup, so a missing spec or disk info fails with an
    * invalid-argument error.
    */
   @type("HostSystem")
   public VmfsDatastoreOption[] getVmfsDatastoreCreateOptions(
         ManagedObjectReference hostRef, DatastoreCreateOptionsQuerySpec spec) throws Exception {
      validateDatastoreCreateOptionsQuerySpec(spec);

      DatastoreSystem datastoreSystem = _storageDataService.getHostDatastoreSystem(hostRef);
      if (datastoreSystem == null) {
         _logger.error("getVmfsDatastoreCreateOptions: Failed to retrieve host's datastoreSystem");
         throw new IllegalArgumentException(StorageUtil
               .getLocalizedString("error.failedToRetrieveHostInfo"));
      }

      VmfsDatastoreOption[] options =
            datastoreSystem
                  .queryVmfsDatastoreCreateOptions(spec.scsiDiskInfo.disk.devicePath,
                                                   spec.vmfsMajorVersion);
      return options;
   }

   /**
    * Sums the I/O shares of the virtual disks, across all VMs on the datastore, whose file backing
    * lives on this datastore. When a disk has storageIOAllocation its shares count; otherwise the
    * disk's own shares field counts. For example, disks with 1000 and 2000 shares here plus one
    * with 500 on another datastore give 3000.
    */
   @type("Datastore")
   public long getSharesValue(ManagedObjectReference datastoreRef) throws Exception {
      if (datastoreRef == null) {
         _logger.error("datastoreRef can't be null.");
         throw new IllegalArgumentException(StorageUtil
               .getLocalizedString("error.invalidDatastore"));
      }

      Constraint dsVmsConstraint =
            QueryUtil.createConstraintForRelationship(datastoreRef, "vm", 
                  "VirtualMachine");

      // Only virtualDisks is requested, which is why each result item reads its value from
      // properties[0].
      QuerySpec dsVirtualDisksQuery =
            QueryUtil.buildQuerySpec(dsVmsConstraint, new String[] {"virtualDisks"});

      ResultSet resultSet = QueryUtil.getData(_dataService, dsVirtualDisksQuery);

      // A datastore with no VMs has zero shares.
      if (resultSet.items.length == 0) {
         return 0;
      }

      long dsShares = 0;
      for (ResultItem resItem : resultSet.items) {
         if (resItem.properties[0].value != null) {
            VirtualDisk[] vDisks =
                  (VirtualDisk[]) resItem.properties[0].value;
            for (VirtualDisk vDisk : vDisks) {
               // Disks without file backing cannot be tied to a datastore and are skipped.
               if (vDisk.backing instanceof VirtualDevice.FileBackingInfo) {
                  VirtualDevice.FileBackingInfo fileBacking =
                        (VirtualDevice.FileBackingInfo) vDisk.backing;
                  if (ManagedObjectUtil.areEqual(fileBacking.datastore, datastoreRef)) {
                     if (vDisk.storageIOAllocation == null) {
                        if (vDisk.shares != null) {
                           dsShares += vDisk.shares.shares;
                        }
                     } else if (vDisk.storageIOAllocation.shares != null) {
                        dsShares += vDisk.storageIOAllocation.shares.shares;
                     }
                  }
               }
            }
         }
      }

      return dsShares;
   }

   /**
    * Returns the lqIntercept of the datastore's IORM device model. It returns 0 when the server is
    * older than 5.1, when the version check fails, or when no model comes back.
    */
   @type("Datastore")
   public double getDeviceModelIntercept(ManagedObjectReference datastoreRef)
         throws Exception {
      double intercept = 0;

      if (isVC51orLater(datastoreRef.getServerGuid())) {
         StorageResourceManager srm = StorageUtil.getStorageManager(datastoreRef);
         StorageResourceManager.IORMDeviceModel iormModel =
               srm.GetStorageIORMDeviceModel(datastoreRef);
         if (iormModel != null) {
            intercept = iormModel.lqIntercept;
         }
      }
      return intercept;
   }

   /**
    * Lists the host's disks usable for VMFS and wraps them with LUN numbers. With a null
    * datastoreRef the disks are annotated with unresolved VMFS volume details; otherwise they get
    * the expandable flag for that datastore.
    */
   @type("HostSystem")
   public ScsiDiskInfo[] getAvailableDisksForVmfs(ManagedObjectReference hostRef,
         ManagedObjectReference datastoreRef) throws Exception {
      DatastoreSystem datastoreSystem = _storageDataService.getHostDatastoreSystem(hostRef);
      if (datastoreSystem == null) {
         _logger.error("getAvailableDisksForVmfs: Failed to retrieve host's datastoreSystem.");
         throw new IllegalArgumentException(StorageUtil
               .getLocalizedString("error.failedToRetrieveHostInfo"));
      }

      // The storage system is used only in the null-datastore branch, to query unresolved VMFS
      // volumes.
      StorageSystem storageSystem = _storageDataService.getHostStorageSystem(hostRef);
      StorageDeviceInfo deviceInfo = _storageDataService.getHostStorageDeviceInfo(hostRef);
      if (deviceInfo == null) {
         _logger.error("Failed to retrieve host's StorageDeviceInfo.");
         throw new IllegalArgumentException(StorageUtil
               .getLocalizedString("error.failedToRetrieveHostInfo"));
      }

      ScsiDisk[] disks = datastoreSystem.queryAvailableDisksForVmfs(datastoreRef);
      // Wrapping happens before either annotation pass, because both passes update the
      // ScsiDiskInfo objects in place.
      ScsiDiskInfo[] diskInfos = createScsiDiskInfos(disks, deviceInfo);

      if (datastoreRef == null) {
         populateUnresolvedVmfsVolumeInfo(diskInfos, storageSystem);
      } else {
         populateExpandableProperties(datastoreRef, diskInfos, datastoreSystem);
      }

      return diskInfos;
   }

   /**
    * Builds multipathing data for one device on a host. Unlike the extents variant, it returns
    * null when the host is not connected, when host storage or multipath data is missing, or when
    * no LUN has that canonical name.
    */
   @type("HostSystem")
   public DeviceMultipathingInfo getDeviceMultipathingInfo(
                                    ManagedObjectReference hostRef,
                                    String deviceCanonicalName)
      throws Exception {
      if (hostRef == null) {
         _logger.error("getDeviceMultipathingInfo: hostRef can't be null.");
         throw new IllegalArgumentException(
               StorageUtil.getLocalizedString("error.invalidHost"));
      }
      if (deviceCanonicalName == null || deviceCanonicalName.length() == 0) {
         _logger.error("getDeviceMultipathingInfo: invalid deviceCanonicalName.");
         throw new IllegalArgumentException(StorageUtil.getLocalizedString("error.invalidArgument"));
      }

      // Any state other than connected, including a null state, is treated as disconnected.
      HostSystem.ConnectionState hostConnectionState =
                         (HostSystem.ConnectionState) QueryUtil.getProperty(_dataService, 
                               hostRef, HOST_CONNECTION_STATE_PROPERTY);
      if (hostConnectionState != HostSystem.ConnectionState.connected) {
         _logger.warn("getDeviceMultipathingInfo:Host is disconnected.");
         return null;
      }

      StorageDeviceInfo sdi = _storageDataService.getHostStorageDeviceInfo(hostRef);
      if (sdi == null) {
         _logger.error("getDeviceMultipathingInfo:Failed to retrieve host's StorageDeviceInfo.");
         return null;
      }
      MultipathStateInfo msi = _storageDataService.getHostMultipathStateInfo(hostRef);
      if (msi == null) {
         _logger.error("getDeviceMultipathingInfo:Failed to retrieve host's MultipathStateInfo.");
         return null;
      }

      // The cache joins device info and multipath state, so that a LUN key can be mapped to its
      // logical unit, plug-store device and plugins.
      HostStoragePropertyCache cache = new HostStoragePropertyCache(sdi, msi);

      return getDeviceMultipathingInfoInternal(cache, deviceCanonicalName);
   }

   /**
    * Returns one multipathing entry per extent of a VMFS datastore, as seen from the given host. A
    * non-VMFS datastore throws, while a disconnected host or missing host data yields an empty
    * array.
    */
   @type("HostSystem")
   public DeviceMultipathingInfo[] getExtentsMultipathingInfo(
                                      ManagedObjectReference hostRef,
                                      ManagedObjectReference datastoreRef)
      throws Exception {
      if (hostRef == null) {
         _logger.error("getExtentsMultipathingInfo: hostRef can't be null.");
         throw new IllegalArgumentException(
               StorageUtil.getLocalizedString("error.invalidHost"));
      }
      if (datastoreRef == null) {
         _logger.error("getExtentsMultipathingInfo: datastoreRef can't be null.");
         throw new IllegalArgumentException(StorageUtil
               .getLocalizedString("error.invalidDatastore"));
      }
      Datastore.Info dsInfo = (Datastore.Info) QueryUtil.getProperty(
                                      _dataService, datastoreRef, DS_INFO_PROPERTY);

      // A null info also fails this instanceof test, so an unreadable datastore is reported as
      // non-VMFS.
      if (!(dsInfo instanceof VmfsDatastoreInfo)) {
         _logger.error("getExtentsMultipathingInfo: datastore is not VMFS.");
         throw new IllegalArgumentException(StorageUtil
               .getLocalizedString("error.dsIsNotVMFS"));
      }

      HostSystem.ConnectionState hostConnectionState =
                         (HostSystem.ConnectionState) QueryUtil.getProperty(
                               _dataService, hostRef, HOST_CONNECTION_STATE_PROPERTY);
      if (hostConnectionState != HostSystem.ConnectionState.connected) {
         return new DeviceMultipathingInfo[0];
      }
      StorageDeviceInfo sdi = _storageDataService.getHostStorageDeviceInfo(hostRef);
      if (sdi == null) {
         _logger.error("getExtentsMultipathingInfo:Failed to retrieve host's StorageDeviceInfo.");
         return new DeviceMultipathingInfo[0];
      }
      MultipathStateInfo msi = _storageDataService.getHostMultipathStateInfo(hostRef);
      if (msi == null) {
         _logger.error("getExtentsMultipathingInfo:Failed to retrieve host's MultipathStateInfo.");
         return new DeviceMultipathingInfo[0];
      }

      HostStoragePropertyCache cache = new HostStoragePropertyCache(sdi, msi);
      return getExtentsMultipathingInfoInternal((VmfsDatastoreInfo)dsInfo, cache);
   }

   /**
    * Entries line up with vmfs.extent by index; an extent whose disk name matches no LUN leaves a
    * null entry.
    */
   private static DeviceMultipathingInfo[] getExtentsMultipathingInfoInternal(
                                              VmfsDatastoreInfo vmfsInfo,
                                              HostStoragePropertyCache cache) {
      if (vmfsInfo.vmfs == null || vmfsInfo.vmfs.extent == null || vmfsInfo.vmfs.extent.length == 0) {
         return new DeviceMultipathingInfo[0];
      }
      DeviceMultipathingInfo[] deviceInfos = new DeviceMultipathingInfo[vmfsInfo.vmfs.extent.length];
      for (int i = 0; i < deviceInfos.length; i++) {
         deviceInfos[i] = getDeviceMultipathingInfoInternal(cache, vmfsInfo.vmfs.extent[i].diskName);
      }
      return deviceInfos;
   }

   /**
    * Searches the host's LUNs linearly by canonical name. For the match it copies the display and
    * canonical names, the logical unit's id and policies when one exists for the LUN key, and the
    * owning plugin. It keeps every path that StorageUtil does not report as masked. Returns null
    * when no LUN matches.
    */
   private static DeviceMultipathingInfo getDeviceMultipathingInfoInternal(
                                            HostStoragePropertyCache cache,
                                            final String deviceCanonicalName) {
      for (ScsiLun scsiLun : cache.storageDeviceInfo.scsiLun) {
         if (deviceCanonicalName.equals(scsiLun.canonicalName)) {
            DeviceMultipathingInfo deviceInfo = new DeviceMultipathingInfo();
            deviceInfo.deviceDisplayName = scsiLun.displayName;
            deviceInfo.canonicalName = scsiLun.canonicalName;

            // Set the multipathing properties if the multipathStateInfo is loaded
            MultipathInfo.LogicalUnit logicalUnit = cache.lunLogicalUnits.get(scsiLun.key);
            if (logicalUnit != null) {
               deviceInfo.logicalUnitId = logicalUnit.id;
               deviceInfo.pathSelectionPolicy = logicalUnit.policy;
               deviceInfo.storageArrayTypePolicy = logicalUnit.storageArrayTypePolicy;
            }

            deviceInfo.ownerPlugin = StorageUtil.getLunPluginName(cache, scsiLun);

            PlugStoreTopology.Device device = cache.lunDevices.get(scsiLun.key);
            if (device.path == null)
            {
               deviceInfo.paths = new StoragePathData[0];
            } else {
               // The plugin array is built once per device and reused for each path's mask check.
               PlugStoreTopology.Plugin[] pstPluginsArray = cache.pstPlugins.values().toArray(
                           new PlugStoreTopology.Plugin[cache.pstPlugins.size()]);

               ArrayList<StoragePathData> paths = new ArrayList<StoragePathData>();
               for (int pathIndex = 0; pathIndex < device.path.length; pathIndex++)
               {
                  if (!StorageUtil.isPathMasked(device.path[pathIndex], pstPluginsArray))
                  {
                     paths.add(StorageUtil.buildStoragePathData(device.path[pathIndex], cache));
                  }
               }
               deviceInfo.paths = paths.toArray(new StoragePathData[paths.size()]);
            }
            return deviceInfo;
         }
      }
      return null;
   }

   /**
    * Lists a VMFS datastore's extents with device display names and disk partition info. Host data
    * comes from the host chosen by getConnectedHost; when there is no such host the result is
    * empty.
    */
   @type("Datastore")
   public VmfsExtentInfo[] getVmfsDatastoreExtents(ManagedObjectReference datastoreRef)
      throws Exception {
      if (datastoreRef == null) {
         _logger.error("getVmfsDatastoreExtents: datastoreRef can't be null.");
         throw new IllegalArgumentException(StorageUtil
               .getLocalizedString("error.invalidDatastore"));
      }
      Datastore.Info dsInfo =
            (Datastore.Info) QueryUtil.getProperty(_dataService, datastoreRef, DS_INFO_PROPERTY);

      // A null or non-VMFS info is rejected with the same invalid-datastore message as a null
      // reference.
      if (!(dsInfo instanceof VmfsDatastoreInfo)) {
         _logger.error("getVmfsDatastoreExtents: datastore is not VMFS.");
         throw new IllegalArgumentException(StorageUtil
               .getLocalizedString("error.invalidDatastore"));
      }

      ManagedObjectReference hostRef = getConnectedHost(datastoreRef);
      if (hostRef == null) {
         return new VmfsExtentInfo[0];
      }

      return getDatastoreExtentsInternal((VmfsDatastoreInfo) dsInfo, hostRef);
   }

   /**
    * Checks if the operation 'EnterMaintenance' should warn the user about impending
    * unavailability of the datastore, for a given datastore
    *
    * @param datastoreRef datastore of interest
    */
   @type("Datastore")
   public boolean getShouldWarnOnDatastoreEnterMaintenanceMode(
         ManagedObjectReference datastoreRef) throws Exception {
      // Warns only when the datastore sits in a pod whose SDRS is disabled and at least one VM
      // resides on it. A datastore outside any pod gets no pod property back, so isSDRSDisabled
      // stays false and no warning is given. For example, pod SDRS off with 3 VMs gives true; pod
      // SDRS on gives false without counting VMs.
      boolean isSDRSDisabled = false;
      boolean vmsFound = false;

      if (datastoreRef == null) {
         _logger.error("getShouldWarnOnDatastoreEnterMaintenanceMode : datastoreRef can't be null.");
         throw new IllegalArgumentException(
               StorageUtil.getLocalizedString("error.invalidDatastore"));
      }

      // Fetch value of SDRSEnabled property for given datastore
      PropertyValue[] sdrsEnabledPV =
            QueryUtil.getPropertyForRelatedObjects(
                  _dataService, datastoreRef, STORAGE_POD_RELATIONSHIP,
                  StoragePod.class.getSimpleName(), SDRS_ENABLED_PROPERTY);
      if (sdrsEnabledPV != null && sdrsEnabledPV.length > 0) {
         // Only the first related pod's value is read.
         isSDRSDisabled = !(Boolean) sdrsEnabledPV[0].value;
      }

      // If SDRS disabled then fetch count of VMs provisioned on this datastore
      if (isSDRSDisabled) {
         Integer vmCount =
               (Integer) QueryUtil.getProperty(_dataService, datastoreRef, DATASTORE_VMS_COUNT);
         if (vmCount > 0) {
            vmsFound = true;
         }
      }
      return isSDRSDisabled && vmsFound;
   }

   /**
    * Retrieves the Vvol Storage Provider Name for a given datastore, as it
    * appears in Storage Providers View under name label.
    */
   @type("Datastore")
   public String getVvolStorageProvider(ManagedObjectReference datastoreRef)
      throws Exception {
      // Returns the provider name that StorageUtil derives from the VVOL volume; a datastore whose
      // info is not VVOL info, including null info, is rejected.
      if (datastoreRef == null) {
         _logger.error("getVvolStorageProvider: datastoreRef can't be null.");
         throw new IllegalArgumentException(StorageUtil
               .getLocalizedString("error.invalidDatastore"));
      }
      Datastore.Info dsInfo =
            (Datastore.Info) QueryUtil.getProperty(_dataService, datastoreRef, DS_INFO_PROPERTY);

      if (!(dsInfo instanceof VvolDatastoreInfo)) {
         _logger.error("getVvolStorageProvider: datastore is not VVOL.");
         throw new IllegalArgumentException(StorageUtil
               .getLocalizedString("error.invalidDatastoreType"));
      }

      String vVolSPName =
                StorageUtil.getVvolDeviceName(((VvolDatastoreInfo) dsInfo).vvolDS);

      return vVolSPName;
   }

   /**
    * Retrieves the array of Vvol Storage Providers for a given datastore.
    */
   @type("Datastore")
   public VimVasaProviderInfo[] getDatastoreStorageProvidersData(
         ManagedObjectReference datastoreRef) throws Exception {
      // Returns the VASA provider list of a VVOL datastore. The result is an empty array when the
      // volume or its list is absent, and the call throws for non-VVOL datastores.
      if (datastoreRef == null) {
         _logger.error("getDatastoreStorageProvidersData: datastoreRef can't be null.");
         throw new IllegalArgumentException(StorageUtil
               .getLocalizedString("error.invalidDatastore"));
      }
      Datastore.Info dsInfo =
            (Datastore.Info) QueryUtil.getProperty(_dataService, datastoreRef, DS_INFO_PROPERTY);

      if (dsInfo == null || !(dsInfo instanceof VvolDatastoreInfo)) {
         _logger.error("getDatastoreStorageProvidersData: datastore is not VVOL.");
         throw new IllegalArgumentException(StorageUtil
               .getLocalizedString("error.invalidDatastoreType"));
      }
      VvolVolume vvolDS = ((VvolDatastoreInfo) dsInfo).vvolDS;
      if (vvolDS == null || vvolDS.vasaProviderInfo == null) {
         return new VimVasaProviderInfo[0];
      }

      VimVasaProviderInfo[] providers = ((VvolDatastoreInfo) dsInfo).vvolDS.vasaProviderInfo;
      return providers;
   }

   /**
    * Builds one VmfsExtentInfo per VMFS extent. Each extent's disk name is matched to the host LUN
    * with the same canonical name to get its display name and device path. All device paths then
    * go to a single retrieveDiskPartitionInfo call. Returns empty when there are no extents or the
    * host's device info is missing.
    */
   private VmfsExtentInfo[] getDatastoreExtentsInternal(
         VmfsDatastoreInfo vmfsInfo, ManagedObjectReference hostRef)
         throws Exception {
      if (vmfsInfo.vmfs == null
            || vmfsInfo.vmfs.extent == null
            || vmfsInfo.vmfs.extent.length == 0) {
         return new VmfsExtentInfo[0];
      }

      StorageDeviceInfo storageDeviceInfo = _storageDataService.getHostStorageDeviceInfo(hostRef);
      if (storageDeviceInfo == null) {
         return new VmfsExtentInfo[0];
      }

      VmfsExtentInfo[] extents = new VmfsExtentInfo[vmfsInfo.vmfs.extent.length];
      String[] devicePaths = new String[extents.length];

      for (int i = 0; i < extents.length; i++) {
         extents[i] = new VmfsExtentInfo();
         extents[i].extentPartition = vmfsInfo.vmfs.extent[i];

         for (ScsiLun scsiLun : storageDeviceInfo.scsiLun) {
            if (extents[i].extentPartition.diskName.equals(scsiLun.canonicalName)) {
               extents[i].deviceDisplayName = scsiLun.displayName;
               // The matching LUN is cast to ScsiDisk to read its device path. An extent with no
               // matching LUN keeps a null display name and a null devicePaths entry.
               devicePaths[i] = ((ScsiDisk) scsiLun).devicePath;
               break;
            }
         }
      }

      StorageSystem storageSystem = _storageDataService.getHostStorageSystem(hostRef);
      DiskPartitionInfo[] partitionInfos = storageSystem
            .retrieveDiskPartitionInfo(devicePaths);
      // Partition results are taken by index, so the i-th result is attached to the i-th extent,
      // in the same order as devicePaths.
      for (int i = 0; i < extents.length; i++) {
         extents[i].partitionInfo = partitionInfos[i];
      }

      return extents;
   }

   /**
    * Rejects a null spec, or a spec without scsiDiskInfo, before the caller dereferences them.
    */
   private static void validateDatastoreCreateOptionsQuerySpec(
         DatastoreCreateOptionsQuerySpec spec) {
      if (spec == null) {
         _logger.error("Invalid argument - DatastoreCreateOptionsQuerySpec");
         throw new IllegalArgumentException(StorageUtil.getLocalizedString("error.invalidArgument"));
      }
      if (spec.scsiDiskInfo == null) {
         _logger.error("Invalid argument - DatastoreCreateOptionsQuerySpec.scsiDiskInfo");
         throw new IllegalArgumentException(StorageUtil.getLocalizedString("error.invalidArgument"));
      }
   }

   /**
    * Checks, in order, the spec, its host and its disk info; the caller uses all three right after
    * this check.
    */
   private static void validateDatastoreIncreaseOptionsQuerySpec(
         DatastoreIncreaseOptionsQuerySpec spec) {
      if (spec == null) {
         _logger.error("Invalid argument - DatastoreIncreaseOptionsQuerySpec");
         throw new IllegalArgumentException(StorageUtil.getLocalizedString("error.invalidArgument"));
      }
      if (spec.host == null) {
         _logger.error("Invalid argument - DatastoreIncreaseOptionsQuerySpec.host");
         throw new IllegalArgumentException(StorageUtil.getLocalizedString("error.invalidArgument"));
      }
      if (spec.scsiDiskInfo == null) {
         _logger.error("Invalid argument - DatastoreIncreaseOptionsQuerySpec.scsiDiskInfo");
         throw new IllegalArgumentException(StorageUtil.getLocalizedString("error.invalidArgument"));
      }
   }

   /**
    * Keeps only the datastore's expand options that target the chosen disk, then appends the
    * extend options for that disk's path, so expand entries come first. If no expand option
    * matches the disk, the extend options alone are returned, possibly null. True suppresses
    * expand candidates in the extend query, since those come from the expand query.
    */
   private static VmfsDatastoreOption[] getExpandAndExtendOptions(ManagedObjectReference datastoreRef,
                                                                  DatastoreSystem datastoreSystem,
                                                                  DatastoreIncreaseOptionsQuerySpec spec)
      throws Exception {
      ArrayList<VmfsDatastoreOption> options =
            filterExpandOptionByDevice(spec.scsiDiskInfo.disk,
                                       datastoreSystem.queryVmfsDatastoreExpandOptions(datastoreRef));

      VmfsDatastoreOption[] extendOptions =
            datastoreSystem.queryVmfsDatastoreExtendOptions(datastoreRef,
                                                            spec.scsiDiskInfo.disk.devicePath,
                                                            true);

      if (options.size() != 0) {
         if (extendOptions != null) {
            for (VmfsDatastoreOption extendOption : extendOptions) {
               options.add(extendOption);
            }
         }

         return options.toArray(new VmfsDatastoreOption[]{});
      }

      return extendOptions;
   }

   /**
    * Keeps the options, in input order, whose expand spec targets the given disk.
    */
   private static ArrayList<VmfsDatastoreOption> filterExpandOptionByDevice(ScsiDisk disk,
                                                                            VmfsDatastoreOption[] options) {
      ArrayList<VmfsDatastoreOption> filteredOptions = new ArrayList<VmfsDatastoreOption>();

      for (VmfsDatastoreOption vmfsOption : options) {
         if (isVmfsExpandOptionForDevice(vmfsOption, disk)) {
            filteredOptions.add(vmfsOption);
         }
      }

      return filteredOptions;
   }

   /**
    * An option matches only when its spec is a VmfsDatastoreExpandSpec whose extent disk name
    * equals the disk's canonical name. Other spec types and null inputs give false.
    */
   private static boolean isVmfsExpandOptionForDevice(VmfsDatastoreOption vmfsOption, ScsiDisk scsiDisk) {
      if (vmfsOption == null || scsiDisk == null) {
         return false;
      }

      if (!(vmfsOption.spec instanceof VmfsDatastoreExpandSpec)) {
         return false;
      }

      return ((VmfsDatastoreExpandSpec) vmfsOption.spec).extent.diskName.equals(scsiDisk.canonicalName);
   }

   /**
    * Copies the unresolved volume's label, extent, resolve status and VMFS UUID onto the disk that
    * each unresolved extent lives on. Nothing changes when the host reports no unresolved volumes.
    */
   private static void populateUnresolvedVmfsVolumeInfo(ScsiDiskInfo[] diskInfos,
                                                        StorageSystem storageSystem) {
      UnresolvedVmfsVolume[] unresolvedVolumes = storageSystem.queryUnresolvedVmfsVolume();
      if (unresolvedVolumes == null || unresolvedVolumes.length == 0) {
         return;
      }

      for (UnresolvedVmfsVolume unresolvedVolume : unresolvedVolumes) {
         for (UnresolvedVmfsExtent unresolvedVmfsExtent: unresolvedVolume.extent) {

            // Normalize the extentDevicePath to ensure that we match it correctly
            // to its corresponding scsiDisk even if it belongs to an UnresolvedVMFSExtent
            String extentPath = unresolvedVmfsExtent.devicePath;
            // Strips the partition suffix so the path matches a disk's device path; for example,
            // "/vmfs/devices/disks/naa.1:1" becomes "/vmfs/devices/disks/naa.1". A path with no
            // colon is used as is.
            int lastColon = unresolvedVmfsExtent.devicePath.lastIndexOf(':');
            if (lastColon != -1) {
               extentPath = extentPath.substring(0, lastColon);
            }

            for (ScsiDiskInfo diskInfo : diskInfos) {
               if (diskInfo.disk.devicePath.equals(extentPath)) {
                  // A disk that already holds a head extent keeps it; otherwise later extents on
                  // the same disk overwrite earlier data, so a head extent wins regardless of
                  // order.
                  if (diskInfo.unresolvedExtent == null || !diskInfo.unresolvedExtent.isHeadExtent) {
                     diskInfo.vmfsLabel = unresolvedVolume.vmfsLabel;
                     diskInfo.unresolvedExtent = unresolvedVmfsExtent;
                     diskInfo.resolveStatus = unresolvedVolume.resolveStatus;
                     diskInfo.volumeSignature = unresolvedVolume.vmfsUuid;
                  }
                  // Stops at the first disk with that path, so each extent is assigned to at most
                  // one disk.
                  break;
               }
            }
         }
      }
   }

   /**
    * Marks as expandable each disk targeted by at least one expand option of the datastore. On
    * hosts without VMFS extent expansion support, every flag stays false.
    */
   private static void populateExpandableProperties(ManagedObjectReference datastoreRef,
                                                    ScsiDiskInfo[] diskInfos,
                                                    DatastoreSystem datastoreSystem)
      throws Exception {
      if (!StorageUtil.isVmfsExtentExpansionSupported(datastoreSystem)) {
         return;
      }

      VmfsDatastoreOption[] expandOptions =
            datastoreSystem.queryVmfsDatastoreExpandOptions(datastoreRef);

      if (expandOptions == null || expandOptions.length == 0) {
         return;
      }

      for (VmfsDatastoreOption vmfsOption : expandOptions) {
         for (ScsiDiskInfo diskInfo : diskInfos) {
            if (isVmfsExpandOptionForDevice(vmfsOption, diskInfo.disk)) {
               diskInfo.expandable = true;
            }
         }
      }
   }

   /**
    * Wraps each disk, in order, with its LUN number looked up by canonical name; a null disk array
    * yields an empty result.
    */
   private static ScsiDiskInfo[] createScsiDiskInfos(ScsiDisk[] disks,
                                                     StorageDeviceInfo deviceInfo) {
      if (disks == null) {
         return new ScsiDiskInfo[0];
      }

      ScsiDiskInfo[] result = new ScsiDiskInfo[disks.length];
      for (int i = 0; i < disks.length; i++) {
         result[i] = new ScsiDiskInfo();
         result[i].disk = disks[i];

         // Initialize the Lun property from the canonical name
         result[i].lun = StorageUtil.getDiskLunNumber(deviceInfo, disks[i].canonicalName);

         // Initialize expandable to false
         result[i].expandable = false;
      }

      return result;
   }

   /**
    * Compares the service version of the server behind the GUID with 5.1.0; for example, "6.0.0"
    * gives true and "5.0.0" gives false. Any exception while looking up or parsing the version is
    * logged and treated as an older server.
    */
   private boolean isVC51orLater(String serverGuid) {
      try {
         VcService service = VimSessionUtil.getService(serverGuid);
         Version version = new Version(service.getServiceVersion());
         return version.compareTo(new Version("5.1.0")) >= 0;
      } catch (Exception exception) {
         _logger.error("[DatastorePropertyProvider failed in determining VC version]", exception);
      }
      return false;
   }

   /**
    * Generates a unique datastore name under the context specified
    *
    * @param context
    *           of interest
    *
    * @return a unique string which is still the displayName of a datastore
    *
    */
   @type("Folder,Datacenter,HostSystem,ComputeResource,ClusterComputeResource")
   public String getNewUniqueDatastoreName(ManagedObjectReference context) {
      // get all datastores names
      ArrayList<String> existingNames = getAllDatastoreNames(context);
      // get index
      String newUniqueDatastoreName = StringUtil.getIndexedString(existingNames,
            DEFAULT_DATASTORE_NAME, " ");
      // existingNames is null when getAllDatastoreNames caught an exception; it is handed as is to
      // StringUtil.getIndexedString with the default name and a space separator.
      return newUniqueDatastoreName;
   }

   /**
    *
    * @param context
    *           of interest
    *
    * @return the names of all other datastores found in context
    *
    */
   private ArrayList<String> getAllDatastoreNames(
         ManagedObjectReference context) {
      // Returns null rather than an empty list when the lookup throws, after logging the error.
      ArrayList<String> existingNames = null;
      try {
         existingNames = ObjectNamesRetriever
               .getNamesOfAllObjectsWithinDatacenter(_dataService, context,
                     DATASTORE_TYPE, DEFAULT_DATASTORE_NAME);
      } catch (Exception e) {
         _logger.error(e);
      }
      return existingNames;
   }

   /**
    * Retrieves a connectedHost for a given datastore.
    *
    * @param datastore
    *           The datastore for which the host should be retrieved.
    * @return a connected-Host managed object reference
    * @throws Exception
    */
   private ManagedObjectReference getConnectedHostForDatastore(
         ManagedObjectReference datastore) throws Exception {
      // Walks the mounts and remembers each host that is connected, holds Host.Config.Storage, and
      // has the datastore mounted; a null mounted flag counts as mounted. It returns at once when
      // a qualifying host's DatastoreSystem supports VMFS extent expansion. Otherwise it returns
      // the last qualifying host, or null. For qualifying mounts A then B where neither supports
      // expansion, B is returned.
      ManagedObjectReference result = null;
      Datastore.HostMount[] hostMounts =
            (Datastore.HostMount[]) QueryUtil.getProperty(_dataService, datastore,
                  HOST_MOUNT_PROPERTY);
      if (hostMounts == null) {
         return result;
      }
      for (Datastore.HostMount hostMount : hostMounts) {
         if (hostMount != null && StorageUtil.isHostConnected(hostMount.key)
               && _authorizationService.checkPrivileges(
                     new ManagedObjectReference[] { hostMount.key },
                     new String[] { "Host.Config.Storage" })
               && (hostMount.mountInfo.mounted == null|| hostMount.mountInfo.mounted)) {
            result = hostMount.key;
            DatastoreSystem datastoreSystem = _storageDataService.getHostDatastoreSystem(hostMount.key);
            if (StorageUtil.isVmfsExtentExpansionSupported(datastoreSystem)) {
               return result;
            }
         }
      }
      return result;
   }

   /**
    * Turns a loose map with keys "datacenterId" and "datastorePath" into a DatastoreFilePathsSpec
    * for getFilesUrls; values of the wrong type fail the casts with ClassCastException.
    */
   @type("Datastore")
   public String[] getDatastoreFilesUrls(ManagedObjectReference datastore, Map<String, Object> fileSpecMap)
         throws Exception {
      DatastoreFilePathsSpec param = new DatastoreFilePathsSpec();
      param.datacenter = (ManagedObjectReference) fileSpecMap.get(DATACENTER);
      param.datastorePaths = (String[]) fileSpecMap.get(DATASTORE_PATH);
      return getFilesUrls(datastore, param);
   }

   /**
    * Builds one URL per datastore path against the service URL of the datastore's server, with the
    * datacenter's inventory path as dcPath and the datastore's name as dsName. Output order
    * follows fileSpec.datastorePaths.
    */
   @type("Datastore")
   public String[] getFilesUrls(
         ManagedObjectReference datastore, DatastoreFilePathsSpec fileSpec)
         throws Exception {
      List<String> fileUrls = new ArrayList<String>();

      String vcServiceUrl = getServiceUrl(datastore.getServerGuid());
      String datacenterPath = getInventoryPath(fileSpec.datacenter);
      String datastoreName = getDatastoreName(datastore);
      for (String datastorePath : fileSpec.datastorePaths) {
         String filePath = getFilePath(datastorePath);
         String fileUrl =
               createFileUrl(vcServiceUrl, datacenterPath, datastoreName, filePath);
         fileUrls.add(fileUrl);
      }

      return fileUrls.toArray(new String[fileUrls.size()]);
   }

   /**
    * Picks how clients transfer files. With an accessible mount on a connected host of version 6.5
    * or later, URLs point at that host and each carries a generic service ticket. Otherwise the
    * proxy URLs from getFilesUrls are returned with null tickets. Returns null when the datastore
    * has no host mounts or no name.
    */
   @type("Datastore")
   public FileTransferEndpoint[] getFileTransferEndpoints(
         ManagedObjectReference datastore, DatastoreFilePathsSpec fileSpec)
         throws Exception {
      List<FileTransferEndpoint> endpoints = new ArrayList<FileTransferEndpoint>();
      PropertyValue[] propertyValues =
            QueryUtil.getProperties(_dataService, datastore, new String[]{NAME, HOST_MOUNT_PROPERTY});
      Datastore.HostMount[] hostMounts = null;
      String datastoreName = null;
      // Both properties come back in one query, so each value is routed by its property name
      // rather than by its position.
      for (PropertyValue propertyValue : propertyValues) {
         if (NAME.equals(propertyValue.propertyName)) {
            datastoreName = (String)propertyValue.value;
         } else if (HOST_MOUNT_PROPERTY.equals(propertyValue.propertyName)) {
            hostMounts = (Datastore.HostMount[])propertyValue.value;
         }
      }

      if (ArrayUtil.isNullOrEmpty(hostMounts) || datastoreName == null) {
         return null;
      }

      String hostName = getAccessibleConnectedHostName(hostMounts);
      if (hostName == null) {
         addProxyEndpoints(datastore, fileSpec, endpoints);
      } else {
         addEndpoints(datastore, fileSpec, hostName, datastoreName, endpoints);
      }

      return endpoints.toArray(new FileTransferEndpoint[endpoints.size()]);
   }

   /**
    * Wraps each URL from getFilesUrls as an endpoint without a ticket; the VC URL serves as the
    * proxy.
    */
   private void addProxyEndpoints(
         ManagedObjectReference datastore, DatastoreFilePathsSpec fileSpec,
         List<FileTransferEndpoint> endpoints) throws Exception {
      String[] proxyUrls = getFilesUrls(datastore, fileSpec);
      if (proxyUrls == null) {
         return;
      }

      for (String proxyUrl : proxyUrls) {
         endpoints.add(new FileTransferEndpoint(proxyUrl, null));
      }
   }

   private void addEndpoints(
         ManagedObjectReference datastore, DatastoreFilePathsSpec fileSpec,
         String hostName, String datastoreName, List<FileTransferEndpoint> endpoints) throws URISyntaxException {
      String hostEndpoint = ESX_ENDPOINT_PROTOCOL + hostName;
      String datacenterName = ESX_DATACENTER_NAME;

      for (String datastorePath : fileSpec.datastorePaths) {
         String filePath = getFilePath(datastorePath);
         String fileUrl = createFileUrl(hostEndpoint, datacenterName, datastoreName, filePath);
         String ticket = requestTicket(fileUrl, datastore.getServerGuid());
         endpoints.add(new FileTransferEndpoint(fileUrl, ticket));
      }
   }

   /**
    * The ticket is requested for the exact URL on the datastore's server. Any exception is logged
    * and turns into null, and a null ticket also gives null.
    */
   private String requestTicket(String remoteURL, String serverUuid) {
      SessionManager.GenericServiceTicket ticket;
      try {
         ticket = VcServiceUtil.acquireGenericServiceTicket(null, remoteURL, serverUuid);
      } catch (Exception e) {
         _logger.error("Not able to acquire generic service ticket for the purpose of file transfer", e);
         return null;
      }

      return ticket != null ? ticket.getId() : null;
   }

   /**
    * Returns null when no mount is accessible. Otherwise it returns the name of one accessible
    * host that is connected and at least version 6.5, or null if none is.
    */
   private String getAccessibleConnectedHostName(Datastore.HostMount[] hostMounts) throws Exception {
       ManagedObjectReference[] accessibleHosts = getAccessibleHosts(hostMounts);

       if (ArrayUtil.isNullOrEmpty(accessibleHosts)) {
           return null;
       }

       return getConnectedHostName(accessibleHosts);
   }

   /**
    * Keeps the hosts whose mount reports accessible, in mount order.
    */
   private ManagedObjectReference[] getAccessibleHosts(Datastore.HostMount[] hostMounts) throws Exception {
       List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
       for (Datastore.HostMount hostMount : hostMounts) {
           if (hostMount.getMountInfo().accessible) {
           result.add(hostMount.key);
           }
       }
       return result.toArray(new ManagedObjectReference[result.size()]);
   }

   /**
    * @param hosts
    *           A list of hosts
    * @return The name of a host that is in connected state and supports the disk file transfer
    * @throws Exception
    */
   private String getConnectedHostName(ManagedObjectReference[] hosts) throws Exception {
      // Fetches name, product version and connection state for all hosts in one query, then groups
      // the flat property values by host.
      String[] propertyNames = {NAME, HOST_VERSION_PROPERTY, HOST_CONNECTION_STATE_PROPERTY};
      PropertyValue[] propertyValues =
                         QueryUtil.getProperties(_dataService, hosts, propertyNames);

      Map<ManagedObjectReference, Map<String, Object>> propertiesByHost =
            new HashMap<ManagedObjectReference, Map<String, Object>>();

      for (PropertyValue propertyValue : propertyValues) {
         ManagedObjectReference host = (ManagedObjectReference) propertyValue.resourceObject;
         Map<String, Object> properties = propertiesByHost.get(host);
         if (properties == null) {
            properties = new HashMap<String, Object>();
            propertiesByHost.put(host, properties);
         }
         properties.put(propertyValue.propertyName, propertyValue.value);


      }

      // propertiesByHost is a HashMap, so when several hosts qualify, the one returned follows its
      // iteration order rather than the order of the hosts.
      for (ManagedObjectReference host : propertiesByHost.keySet()) {
         Map<String, Object> properties = propertiesByHost.get(host);
         String hostVersion = (String) properties.get(HOST_VERSION_PROPERTY);
         HostSystem.ConnectionState hostConnectionState =
               (HostSystem.ConnectionState) properties.get(HOST_CONNECTION_STATE_PROPERTY);

         if (isConnected(hostConnectionState) && isDirectTransferSupported(hostVersion)) {
            return (String) properties.get(NAME);
         }
      }

      return null;
   }

   private boolean isConnected(HostSystem.ConnectionState hostConnectionState) {
       return hostConnectionState == HostSystem.ConnectionState.connected;
   }

   /**
    * Compares dotted versions against 6.5.0; for example, "6.7.0" qualifies and "6.0.0" does not.
    */
   private boolean isDirectTransferSupported(String esxVersion) {
      return new Version(esxVersion).compareTo(VERSION_65) >= 0;
   }

   /**
    * Base URL of the server the datastore belongs to; used as the proxy endpoint for file URLs.
    */
   private String getServiceUrl(String vcServiceGuid) {
      String vcServiceURL = VimSessionUtil.getService(vcServiceGuid).getServiceUrl();

      return vcServiceURL;
   }

   /**
    * Builds a slash-separated path by recursing up through parents until the root folder, which is
    * left out. For example, a datacenter "DC1" in folder "Prod" under the root gives "Prod/DC1".
    * An entity whose parent is missing or not a reference gets only its own name.
    */
   private String getInventoryPath(ManagedObjectReference entity) throws Exception {
      StringBuilder datacenterPath = new StringBuilder();
      PropertyValue[] propertyValues = QueryUtil.getProperties(_dataService, entity,
            new String[]{NAME, PARENT});
      String name = null;
      ManagedObjectReference parent = null;
      for (PropertyValue value : propertyValues) {
         if (NAME.equals(value.propertyName) && value.value != null) {
            name = value.value.toString();
         } else if (PARENT.equals(value.propertyName) && value.value instanceof ManagedObjectReference) {
            parent = (ManagedObjectReference) value.value;
         }
      }

      if (parent != null && !ManagedObjectUtil.isRootFolder(parent)) {
         datacenterPath.append(getInventoryPath(parent));
         datacenterPath.append("/");
      }
      datacenterPath.append(name);

      return datacenterPath.toString();
   }

   private String getDatastoreName(ManagedObjectReference datastore) throws Exception {
      String datastoreName =
            (String) QueryUtil.getProperty(_dataService, datastore, NAME);

      return datastoreName;
   }

   /**
    * Returns the trimmed file part of a bracketed datastore path. Returns null when the path does
    * not start with a bracketed name, as with a bare "vm/vm.vmx".
    */
   private static String getFilePath(String datastorePath) {
      String filePath = null;
      Matcher matcher = DATASTORE_PATH_PATTERN.matcher(datastorePath);
      if (matcher.matches()) {
         filePath = matcher.group(FILE_PATH_GROUP).trim();
      }

      return filePath;
   }

   private static String createFileUrl(String vcServiceUrl, String datacenterPath,
                                       String datastoreName, String filePath)
         throws URISyntaxException {
      URIBuilder uriBuilder = new URIBuilder(vcServiceUrl);

      uriBuilder.setPath(FOLDER_ENDPOINT.concat(filePath));
      uriBuilder.setParameter(DC_PATH_PARAM, datacenterPath);
      uriBuilder.setParameter(DS_NAME_PARAM, datastoreName);

      return uriBuilder.toString();
   }
}
