/*
 * Publishes storage-device properties of hosts and datastores to a data-query framework through
 * the @ModelMetadata methods. getHostStorageDevices runs two lookups in parallel on the shared
 * thread pool. One reads the host's devices, mounted volumes and vSAN disk mappings, and the other
 * reads the host's VMFS and vSAN datastores. It then joins the two, so each device carries the
 * datastore it backs. The multipathing and path methods all go through one private helper that
 * requests deviceMultipathingInfo with the device name as its parameter. Static helpers turn each
 * ScsiLun into display fields, with fixed defaults for LUNs that are not ScsiDisk.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.google.common.base.Strings;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.ScsiDisk;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vim.binding.vim.vsan.host.DiskMapInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vsphere.client.commonservice.util.QueryExecutorUtil;
import com.vmware.vsphere.client.h5.storage.data.datastore.DatastoreItem;
import com.vmware.vsphere.client.h5.storage.data.datastore.StorageDeviceMultipathingInfo;
import com.vmware.vsphere.client.h5.storage.data.datastore.StorageDeviceMultipathingInfoWithPaths;
import com.vmware.vsphere.client.h5.storage.data.datastore.factory.HostStorageDevicePartitionDetailsItemFactory;
import com.vmware.vsphere.client.h5.storage.data.devices.HostStorageDevicePartitionDetailsItem;
import com.vmware.vsphere.client.h5.storage.data.devices.StorageDeviceItemData;
import com.vmware.vsphere.client.h5.storage.data.multipathing.BaseStoragePath;
import com.vmware.vsphere.client.h5.storage.data.multipathing.DeviceStoragePath;
import com.vmware.vsphere.client.h5.storage.data.multipathing.ProtocolEndpointPath;
import com.vmware.vsphere.client.h5.storage.data.wizard.DatastoreStorageDevice;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.h5.storage.util.internal.StorageStringUtil;
import com.vmware.vsphere.client.storage.DeviceMultipathingInfo;
import com.vmware.vsphere.client.storage.ScsiDiskInfo;
import com.vmware.vsphere.client.storage.adapters.StorageDeviceData;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Stateless apart from the four collaborators set in the constructor, so one instance can serve
 * many requests; per-call data lives only in locals.
 */
public class HostStorageDevicesPropertyProvider implements PropertyProviderBean {

   private static final String STORAGE_DEVICES_PROPERTY = "storageAdapterDevices";

   private static final String DATASTORE_CONNECTED_HOST = "connectedHost";

   private static final String AVAILABLE_DISK_FOR_VMFS = "availableDisksForVmfs";

   private static final String DISK_PARTITION_INFO = "diskPartitionInfo";

   private static Log _logger = LogFactory.getLog(HostStorageDevicesPropertyProvider.class);

   private static final String STORAGE_DEVICE_MULTIPATHING_INFO_PROPERTY = "deviceMultipathingInfo";

   private static final String FILE_SYSTEM_MOUNT_INFO_PROPERTY = "config.fileSystemVolume.mountInfo";

   /**
    * Slash-separated path requested together with the device and mount-info properties; it may
    * come back null, in which case only the ESA disk ids in the spec can mark a device as used by
    * vSAN.
    */
   private static final String VSAN_DISK_MAP_INFO_PROPERTY = "config/vsanHostConfig/storageInfo/diskMapInfo";

   /**
    * Must stay the first column of the datastore select, because getHostStorageDevices reads the
    * UUID by position with getPropertyValues().get(0) rather than by name.
    */
   private static final String VMFS_VOLUME_UUID_PROPERTY = "info/vmfs/uuid";

   private static final String DATASTORE_NAME_PROPERTY = "info/name";

   private static final String DS_TYPE_PROPERTY = "summary/type";

   /**
    * Used only as the filter that limits the datastore query to datastores on the requested host.
    */
   private static final String HOST_KEY_PROPERTY = "hostKey";

   private static final String VMFS_TYPE = "VMFS";

   private static final String VSAN_TYPE = "vsan";

   private QueryExecutor _queryExecutor;

   private QuerySpecBuilder _querySpecBuilder;

   private QueryService _queryService;

   /**
    * Runs both lookups of getHostStorageDevices; invokeAll blocks the caller until both tasks have
    * finished or failed.
    */
   private ThreadPoolExecutor _threadPoolExecutor;

   /**
    * Constructor the expected by the extension framework.
    *
    * @param queryExecutor
    * @param querySpecBuilder
    * @param queryServiceFactory
    * @param threadPoolExecutor
    */
   public HostStorageDevicesPropertyProvider(QueryExecutor queryExecutor,
         QuerySpecBuilder querySpecBuilder,
         QueryServiceFactory queryServiceFactory,
         ThreadPoolExecutor threadPoolExecutor) {
      this._queryExecutor = queryExecutor;
      this._querySpecBuilder = querySpecBuilder;
      // The query service is taken from the factory once and reused by every call.
      this._queryService = queryServiceFactory.getQueryService();
      this._threadPoolExecutor = threadPoolExecutor;
   }

   /**
    * Returns one item per device that has an underlying LUN, each with its datastore or null; a
    * null spec means all adapters and no ESA disk ids.
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "storagedevice", property = "hostStorageDevices")
   public StorageDeviceItemData[] getHostStorageDevices(
         final ManagedObjectReference hostRef, final HostStorageDevicesSpec spec) throws Exception {

      String specAdapterKey = null;
      // Defaults to an empty set so the later isEmpty and contains checks never meet null.
      Set<String> vSanEsaDiskIds = Collections.emptySet();
      if (spec != null) {
         specAdapterKey = spec.adapterKey;
         if (CollectionUtils.isNotEmpty(spec.vsanEsaDiskIds)) {
            // Copied into a HashSet so the per-device lookup of canonical names is a hash lookup
            // rather than a list scan.
            vSanEsaDiskIds = new HashSet<>(spec.vsanEsaDiskIds);
         }
      }

      // A final copy is needed because the anonymous Callable below captures it.
      final String adapterKey = specAdapterKey;

      List<StorageDeviceItemData> result = new ArrayList<>();
      List<Callable<Object>> propRequests = new ArrayList<>();
      // Read on the calling thread and set again at the start of each task, so pool threads run
      // their queries with the same request context as the caller.
      final HttpServletRequest threadContext = SessionUtil.getHttpRequest();

      // adding property request of storage devices, mounted volumes and vSAN disk mappings on the host
      if (adapterKey == null) {
         propRequests.add(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
               SessionUtil.setHttpRequest(threadContext);
               return QueryExecutorUtil.requestProperties(_queryExecutor, hostRef,
                     new String[] { STORAGE_DEVICES_PROPERTY, FILE_SYSTEM_MOUNT_INFO_PROPERTY,
                           VSAN_DISK_MAP_INFO_PROPERTY});
            }
         });
      } else {
         propRequests.add(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
               SessionUtil.setHttpRequest(threadContext);
               Map<String, Object> propertyParams = new HashMap<>();
               propertyParams.put(STORAGE_DEVICES_PROPERTY, adapterKey);
               return QueryExecutorUtil.requestPropertiesWithParams(_queryExecutor,
                     _querySpecBuilder, hostRef, new String[] { STORAGE_DEVICES_PROPERTY, FILE_SYSTEM_MOUNT_INFO_PROPERTY,
                           VSAN_DISK_MAP_INFO_PROPERTY},
                     propertyParams);
            }
         });
      }
      // adding property request for retrieving DS which are located on the same host
      propRequests.add(new Callable<Object>() {
         @Override
         public Object call() throws Exception {
            SessionUtil.setHttpRequest(threadContext);
            // Selects UUID, name and type, in that order, for datastores whose type is one of the
            // three listed and whose host key equals hostRef.
            return (ResultSet) _queryService.select(
                  VMFS_VOLUME_UUID_PROPERTY, DATASTORE_NAME_PROPERTY, DS_TYPE_PROPERTY)
                  .from(Datastore.class.getSimpleName())
                  .where(LogicalOperator.AND,
                        new PropertyPredicate(DS_TYPE_PROPERTY, PropertyPredicate.ComparisonOperator.IN,
                              Arrays.asList(VMFS_TYPE, VSAN_TYPE, "vsanD")),
                        new PropertyPredicate(HOST_KEY_PROPERTY, PropertyPredicate.ComparisonOperator.EQUAL, hostRef))
                  .fetch();
         }
      });

      // get property values for the storage devices of the HostSystem
      List<Future<Object>> propResults = _threadPoolExecutor.invokeAll(propRequests);
      // process the results of the first async call
      Map<String, Object> devicesProperties = (Map<String, Object>) propResults
            .get(0).get();
      // Future 0 is the host-property task because it was added first; if either the devices or
      // the mount info is missing, an empty array is returned and the datastore result is not
      // examined.
      if (devicesProperties.get(STORAGE_DEVICES_PROPERTY) == null) {
         return result.toArray(new StorageDeviceItemData[result.size()]);
      }

      if (devicesProperties.get(FILE_SYSTEM_MOUNT_INFO_PROPERTY) == null) {
         return result.toArray(new StorageDeviceItemData[result.size()]);
      }

      StorageDeviceData[] storageDevices =
            (StorageDeviceData[]) devicesProperties.get(STORAGE_DEVICES_PROPERTY);
      FileSystemMountInfo[] fileSystemMountInfos =
            (FileSystemMountInfo[]) devicesProperties.get(FILE_SYSTEM_MOUNT_INFO_PROPERTY);

      // Stays null when the host reports no vSAN disk mappings; isDiskUsedByVsan accepts null.
      DiskMapInfo[] vsanDiskMappings = devicesProperties.get(VSAN_DISK_MAP_INFO_PROPERTY) != null ?
            (DiskMapInfo[]) devicesProperties.get(VSAN_DISK_MAP_INFO_PROPERTY) : null;

      // build map which stores the disk canonical name to the UUIDs of the VMFS volumes on it
      MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
      // Maps each disk to the UUIDs of the VMFS volumes that have an extent on it; for example,
      // volume U1 spanning naa.A and naa.B gives naa.A→[U1] and naa.B→[U1], and a disk holding
      // extents of two volumes lists both in mount order.
      for (FileSystemMountInfo info : fileSystemMountInfos) {
         if (info.getVolume() instanceof VmfsVolume) {
            for (ScsiDisk.Partition extent : ((VmfsVolume) info.getVolume()).getExtent()) {
               map.add(extent.getDiskName(), ((VmfsVolume) info.getVolume()).getUuid());
            }
         }
      }

      // build map which stores DS UUID to the resultItem,
      // where the latter stores UUID, name and type properties
      Map<String, ResourceItem> dsUuidToDatastore = new HashMap<>();
      // Only one vSAN datastore is kept; if the query returns several, the last one seen is
      // attached to every vSAN-used disk.
      DatastoreItem vsanDsItem = null;
      // Future 1 is the datastore query, the second task added.
      ResultSet resultSet = (ResultSet) propResults.get(1).get();
      if (resultSet != null) {
         String dsType;
         for (ResourceItem item : resultSet.getItems()) {
            dsType = (String) item.get(DS_TYPE_PROPERTY);
            // VMFS and vSAN direct datastores are keyed by their VMFS UUID, so they can be joined
            // with the extent map built above.
            if (VMFS_TYPE.equals(dsType) || H5StorageUtil.isVsanDirectDatastore(dsType)) {
               dsUuidToDatastore.put((String) item.getPropertyValues().get(0), item);
            } else if (VSAN_TYPE.equals(item.get(DS_TYPE_PROPERTY))) {
               vsanDsItem = new DatastoreItem(
                     (ManagedObjectReference) item.getKey(),
                     (String) item.get(DATASTORE_NAME_PROPERTY),
                     (String) item.get(DS_TYPE_PROPERTY));
            }
         }
      } else {
         // A null datastore result gives an empty array even when devices were found.
         return result.toArray(new StorageDeviceItemData[0]);
      }

      // create HostStorageDevice
      if (storageDevices != null) {
         for (StorageDeviceData storageDeviceData : storageDevices) {
            // Entries without a LUN are skipped, so the result can be shorter than the device
            // array.
            if (storageDeviceData == null || storageDeviceData.underlyingLun == null) {
               continue;
            }

            DatastoreItem datastoreItem = null;
            // The vSAN check runs first; a vSAN-used disk gets the vSAN datastore, or null if none
            // was returned, and is never matched against VMFS volumes.
            if (isDiskUsedByVsan(storageDeviceData.underlyingLun, vsanDiskMappings, vSanEsaDiskIds)) {
               datastoreItem = vsanDsItem;
            } else {
               datastoreItem =
                  createDatastoreItem(dsUuidToDatastore, map, storageDeviceData.underlyingLun);
            }

            result.add(buildStorageDevice(
                  storageDeviceData,
                  datastoreItem));
         }
      }

      return result.toArray(new StorageDeviceItemData[0]);
   }

   /**
    * Returns the list of paths to the specified host for the device
    *
    * @param hostRef
    * @param deviceName
    * @return
    * @throws Exception
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "storagedevice", property = "hostStorageDevicePaths")
   public DeviceStoragePath[] getHostStorageDevicePaths(ManagedObjectReference hostRef,
         String deviceName) throws Exception {
      // Null when hostRef or deviceName is null, or when the host returns no info.
      DeviceMultipathingInfo deviceInfo = getDeviceMultipathingInfo(hostRef, deviceName);

      if (deviceInfo != null && !ArrayUtils.isEmpty(deviceInfo.paths)) {
         // The preferred path name comes from the device's path selection policy and is handed to
         // every path wrapper built below.
         String preferredPathName =
               BaseStoragePath.getPreferredPathName(deviceInfo.pathSelectionPolicy);
         List<DeviceStoragePath> devicePaths = new ArrayList<DeviceStoragePath>();
         for (StoragePathData path : deviceInfo.paths) {
            devicePaths.add(DeviceStoragePath.newInstance(path, preferredPathName));
         }
         return devicePaths.toArray(new DeviceStoragePath[devicePaths.size()]);
      }
      // An empty array, not null, covers both missing info and a device with no paths.
      return new DeviceStoragePath[0];
   }

   /**
    * Returns the list of paths for the specified Host and Storage Protocol Endpoint.
    * <p>
    * If the data cannot be retrieved an empty list is returned
    *
    * @param hostRef
    * @param endpointIdentifier
    * @return
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "storagedevice", property = "hostStoragePEPaths")
   public List<ProtocolEndpointPath> getHostStoragePEPaths(ManagedObjectReference hostRef,
         String endpointIdentifier) throws Exception {
      // Same lookup as for device paths, with the protocol endpoint identifier used as the device
      // name.
      DeviceMultipathingInfo deviceInfo = getDeviceMultipathingInfo(hostRef, endpointIdentifier);

      if (deviceInfo != null && !ArrayUtils.isEmpty(deviceInfo.paths)) {
         String preferredPathName =
               BaseStoragePath.getPreferredPathName(deviceInfo.pathSelectionPolicy);
         List<ProtocolEndpointPath> endpointPaths = new ArrayList<ProtocolEndpointPath>();
         for (StoragePathData path : deviceInfo.paths) {
            endpointPaths.add(ProtocolEndpointPath.newInstance(path, preferredPathName));
         }
         return endpointPaths;
      }
      // The empty list returned here is immutable, unlike the list built above.
      return Collections.emptyList();
   }

   /**
    * Returns multipathing details (path selection policy, storage array type policy) for the specified host and device name.
    *
    * @param hostRef
    *           - the reference to the host
    * @param deviceName
    *           - the name of the device
    * @return - {@link StorageDeviceMultipathingInfo} object or null if no multipathing info is available
    * @throws Exception
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "storagedevice", property = "hostStorageDeviceMultipathingInfo")
   public StorageDeviceMultipathingInfo getHostStorageDeviceMultipathingInfo(ManagedObjectReference hostRef,
         String deviceName) throws Exception {
      // Only the two policy strings are copied; the paths in deviceInfo are dropped.
      DeviceMultipathingInfo deviceInfo = getDeviceMultipathingInfo(hostRef, deviceName);

      if (deviceInfo == null) {
         return null;
      }

      StorageDeviceMultipathingInfo result = new StorageDeviceMultipathingInfo();
      result.pathSelectionPolicy = deviceInfo.pathSelectionPolicy;
      result.storageArrayTypePolicy = deviceInfo.storageArrayTypePolicy;
      return result;
   }

   /**
    * Returns the multipathing details (policies, paths) for the specified host and device name.
    * If no multipathing info is available for the device, null is returned.
    *
    * @param hostRef
    *           - the reference to the host
    * @param deviceName
    *           - the name of the device
    * @return {@link StorageDeviceMultipathingInfoWithPaths} object which contains the policies and the paths for the given host
    * @throws Exception
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "storagedevice", property = "hostStorageDeviceMultipathingInfoWithPaths")
   public StorageDeviceMultipathingInfoWithPaths getHostStorageDeviceMultipathingInfoWithPaths(ManagedObjectReference hostRef,
         String deviceName) throws Exception {
      DeviceMultipathingInfo deviceInfo = getDeviceMultipathingInfo(hostRef, deviceName);

      if (deviceInfo == null) {
         return null;
      }

      // Unlike getHostStorageDeviceMultipathingInfo, this keeps the paths along with the policies.
      return StorageDeviceMultipathingInfoWithPaths.newInstance(deviceInfo);
   }

   @ModelMetadata(type = "HostSystem", propertyNamespace = "storagedevice", property = "partitionDetails")
   public HostStorageDevicePartitionDetailsItem getDatastoreStorageDevicePartitionDetails(ManagedObjectReference hostRef, String devicePath)
         throws Exception {
      // An empty or null device path skips the query and yields an empty details item.
      if (Strings.isNullOrEmpty(devicePath)) {
         // return empty HostStorageDevicePartitionInfoDetails object,
         // as devicePath can be empty in certain cases
         return new HostStorageDevicePartitionDetailsItem();
      }

      // The device path is the parameter of the diskPartitionInfo property, so the host returns
      // the partitions of that one device.
      Map<String, Object> propertyParams = new HashMap<String, Object>();
      propertyParams.put(DISK_PARTITION_INFO, devicePath);
      Map<String, Object> result =
            QueryExecutorUtil
                  .requestPropertiesWithParams(this._queryExecutor, _querySpecBuilder, hostRef,
                        new String[] { DISK_PARTITION_INFO },
                        propertyParams);

      DiskPartitionInfo info = (DiskPartitionInfo) result.get(DISK_PARTITION_INFO);
      // A null property is logged and turned into an empty item, so this method returns non-null
      // on every path that does not throw.
      if (info == null) {
         _logger.error(String.format("Fetched null for property %s for host %s", DISK_PARTITION_INFO, hostRef));
         // return empty HostStorageDevicePartitionInfoDetails object
         return new HostStorageDevicePartitionDetailsItem();
      }
      // The factory turns the raw partition info into the details item shown to the client.
      HostStorageDevicePartitionDetailsItem formattedResult = HostStorageDevicePartitionDetailsItemFactory.newInstance(info);
      return formattedResult;
   }

   /**
    * Get all available disks for vmfs for the host on which the passed in datastore resides
    *
    * @param datastoreRef
    * @return
    * @throws Exception
    */
   @ModelMetadata(type = "Datastore", propertyNamespace = "storagedevice", property = "datastoreStorageDevices")
   public DatastoreStorageDevice getDatastoreStorageDevices(
         ManagedObjectReference datastoreRef) throws Exception {
      // If the connected host is missing, this object is returned with connectedHost and
      // scsiDiskInfos left unset.
      DatastoreStorageDevice result = new DatastoreStorageDevice();
      ManagedObjectReference connectedHost =
            (ManagedObjectReference) this._queryExecutor.getProperty(datastoreRef, DATASTORE_CONNECTED_HOST);
      if (connectedHost == null) {
         _logger.error(String.format("Connected host for datastore %s is null.",
               datastoreRef));
         return result;
      }

      result.connectedHost = connectedHost;
      Map<String, Object> propertyParams = new HashMap<String, Object>();
      // The datastore reference is the parameter, but the property is requested on the connected
      // host, not on the datastore.
      propertyParams.put(AVAILABLE_DISK_FOR_VMFS, datastoreRef);

      Map<String, Object> devicesForSingleAdapter = QueryExecutorUtil
            .requestPropertiesWithParams(_queryExecutor, _querySpecBuilder, connectedHost,
                  new String[] { AVAILABLE_DISK_FOR_VMFS }, propertyParams);
      // Can be null when the host does not return the property.
      result.scsiDiskInfos =
            (ScsiDiskInfo[]) devicesForSingleAdapter.get(AVAILABLE_DISK_FOR_VMFS);
      return result;
   }

   /**
    * Returns multipathing info for specified host and device name
    *
    * @param hostRef
    *           - the host reference
    * @param deviceCanonicalName
    *           - the canonical name of the device
    * @return {@link DeviceMultipathingInfo} instance for the specified host and device name
    * @throws Exception
    */
   private DeviceMultipathingInfo getDeviceMultipathingInfo(ManagedObjectReference hostRef,
         String deviceCanonicalName) throws Exception {
      // Null inputs return null without sending a query, and every public multipathing method
      // handles that null.
      if (hostRef == null || deviceCanonicalName == null) {
         return null;
      }
      // Requests the single deviceMultipathingInfo property on the host, with the canonical name
      // as its parameter.
      DeviceMultipathingInfo result =
            (DeviceMultipathingInfo) QueryExecutorUtil.requestPropertyWithParam(_queryExecutor,
                  _querySpecBuilder, hostRef, STORAGE_DEVICE_MULTIPATHING_INFO_PROPERTY, deviceCanonicalName);
      return result;
   }

   /**
    * Build storage device information from the {@link ScsiLun} and mounted datastore items corresponding to the scsiLun
    *
    * @param deviceData
    *           - contains {@link ScsiLun} instance for the storage device
    * @param datastoreItem
    *           - the datastore backed by the storage device, or null
    * @return {@link StorageDeviceItemData} instance
    */
   private static StorageDeviceItemData buildStorageDevice(
         StorageDeviceData deviceData,
         DatastoreItem datastoreItem) {
      // Each field is filled from the LUN or from the device data; the ScsiDisk-only fields take
      // fixed defaults for other LUN types.
      StorageDeviceItemData itemData = new StorageDeviceItemData();
      ScsiLun lun = deviceData.underlyingLun;
      itemData.name = getScsiLunName(lun);
      itemData.identifier = StorageStringUtil.getEmptyIfNull(lun.canonicalName);
      itemData.lunUuid = StorageStringUtil.getEmptyIfNull(lun.uuid);
      itemData.lunNumber = deviceData.lunNumber;
      itemData.type = lun.deviceType;
      // Set by runtime type, so a LUN of another ScsiLun subtype reports false even if it is a
      // disk in practice.
      itemData.isScsiDisk = lun instanceof ScsiDisk;
      itemData.protocolEndpoint = lun.protocolEndpoint;
      itemData.applicationProtocol = lun.applicationProtocol;
      itemData.hardwareAcceleration = getHardwareAcceleration(lun);
      itemData.operationalState = H5StorageUtil.getOperationalState(lun.operationalState);
      itemData.ownerPlugin = deviceData.ownerPlugin;
      itemData.adapter = deviceData.adapter;
      // The raw transport from the device data is converted by StorageUtil before display.
      itemData.transport = StorageUtil.getTransport(deviceData.transport);
      itemData.physicalLocation = getPhysicalLocation(lun);
      itemData.devicePath = getDevicePath(lun);
      itemData.isFlash = isFlashDevice(lun);
      itemData.isLocal = isLocalDisk(lun);
      itemData.perenniallyReserved = lun.perenniallyReserved;
      itemData.capacity = getCapacity(lun);
      itemData.sectorFormat = H5StorageUtil.getSectorFormatByScsiLun(lun);
      itemData.isDispersed = lun.dispersedNs;
      itemData.subnqn = deviceData.subnqn;
      // Defaults to false when the LUN reports no capabilities.
      itemData.isRenameSupported = (lun.capabilities != null) ?
         lun.capabilities.updateDisplayNameSupported : false;
      itemData.datastoreItem = datastoreItem;
      return itemData;
   }

   /**
    * Returns the display name of the {@link ScsiLun}. If the display name is empty, returns the
    * canonical name
    *
    * @param scsiLun
    *           - the scsi disk the name which will be returned
    * @return display name
    */
   private static String getScsiLunName(ScsiLun scsiLun) {
      // Falls back to the canonical name when the display name is null or empty, and to an empty
      // string if that is null as well.
      if (StringUtils.isNotEmpty(scsiLun.displayName)) {
         return scsiLun.displayName;
      } else {
         return StorageStringUtil.getEmptyIfNull(scsiLun.canonicalName);
      }
   }

   /**
    * Returns the physical location for the specified scsi lun
    *
    * @param scsiLun
    * @return
    */
   private static String[] getPhysicalLocation(ScsiLun scsiLun) {
      // Non-disk LUNs get an empty array; for a ScsiDisk the array is returned as the LUN holds
      // it.
      if (scsiLun instanceof ScsiDisk) {
         return ((ScsiDisk) scsiLun).physicalLocation;
      }
      return new String[0];
   }

   /**
    * Returns the device path for the specified scsi lun
    *
    * @param scsiLun
    * @return
    */
   private static String getDevicePath(ScsiLun scsiLun) {
      if (scsiLun instanceof ScsiDisk) {
         return ((ScsiDisk) scsiLun).devicePath;
      }
      // Non-disk LUNs get an empty string rather than null.
      return "";
   }

   /**
    * Returns whether the specified scsi lun is a flash device
    *
    * @param scsiLun
    * @return
    */
   private static boolean isFlashDevice(ScsiLun scsiLun) {
      if (scsiLun instanceof ScsiDisk) {
         Boolean ssd = ((ScsiDisk) scsiLun).ssd;
         // A disk that does not report the ssd flag counts as not flash.
         return ssd != null ? ssd.booleanValue() : false;
      }
      return false;
   }

   /**
    * Returns whether the specified scsi lun is for a local disk
    *
    * @param scsiLun
    * @return
    */
   private static boolean isLocalDisk(ScsiLun scsiLun) {
      if (scsiLun instanceof ScsiDisk) {
         Boolean isLocalDisk = ((ScsiDisk) scsiLun).localDisk;
         // A disk that does not report localDisk counts as local, and non-disk LUNs are also
         // reported as local.
         return isLocalDisk != null ? isLocalDisk.booleanValue() : true;
      }
      return true;
   }

   /**
    * Returns the capacity for the scsiLun disk
    *
    * @param scsiLun
    * @return
    */
   private static long getCapacity(ScsiLun scsiLun) {
      if (scsiLun instanceof ScsiDisk) {
         // The disk capacity is converted to bytes by H5StorageUtil.lbaToBytes; non-disk LUNs
         // report 0.
         return H5StorageUtil.lbaToBytes(((ScsiDisk) scsiLun).capacity);
      }
      return 0;
   }

   /**
    * Returns the hardware acceleration status for the scsiLun
    *
    * @param scsiLun
    * @return
    */
   private static String getHardwareAcceleration(ScsiLun scsiLun) {
      // Starts as vStorageUnknown and is replaced only when the LUN reports a status string, which
      // is looked up by constant name.
      ScsiLun.VStorageSupportStatus vStorageSupportStatus =
            ScsiLun.VStorageSupportStatus.vStorageUnknown;
      if (scsiLun.vStorageSupport != null) {
         vStorageSupportStatus = ScsiLun.VStorageSupportStatus.valueOf(scsiLun.vStorageSupport);
      }

      // Builds a resource key from the status name, e.g. vStorageUnknown becomes
      // "vStorage.vStorageUnknown", and returns its localized text.
      String accelerationStatus =
            StorageStringUtil
                  .getString("vStorage."
                        + vStorageSupportStatus.toString());
      return accelerationStatus;
   }

   /**
    * Returns the first datastore, in the disk's mount order, whose UUID is in the datastore map;
    * e.g. naa.A→[U1, U2] where only U2 was returned by the datastore query yields U2's item.
    * Returns null when nothing matches.
    */
   private static DatastoreItem createDatastoreItem(
         Map<String, ResourceItem> dsUuidToDatastore,
         MultiValueMap<String, String> diskToDsUuid,
         ScsiLun underlyingLun) {

      // With either map empty no join can succeed, so the lookup is skipped.
      if (dsUuidToDatastore.values().size() == 0 || diskToDsUuid.values().size() == 0) {
         return null;
      }

      String diskName = underlyingLun.getCanonicalName();
      if (diskName == null) {
         return null;
      }
      // A disk with no VMFS extents has no entry, and get returns null for it.
      List<String> datastoreUuids = diskToDsUuid.get(diskName);
      if (datastoreUuids == null) {
         return null;
      }

      for (String datastoreUuid : datastoreUuids) {
         ResourceItem datastore = dsUuidToDatastore.get(datastoreUuid);
         if (datastore == null) {
            continue;
         }

         return new DatastoreItem(
               (ManagedObjectReference) datastore.getKey(),
               (String) datastore.get(DATASTORE_NAME_PROPERTY),
               (String) datastore.get(DS_TYPE_PROPERTY));
      }
      return null;
   }

   /**
    * Matches ESA disks by canonical name and disk-group disks by UUID against each mapping's cache
    * ssd and its nonSsd list.
    */
   private static boolean isDiskUsedByVsan(
         ScsiLun scsiLun, DiskMapInfo[] vsanDiskMappings, Set<String> vsanEsaDiskIds) {
      // A LUN without a UUID is reported as not vSAN-used, even when its canonical name is in the
      // ESA set, because this check runs before the ESA lookup.
      if ((vsanDiskMappings == null && vsanEsaDiskIds.isEmpty()) ||
            scsiLun == null || scsiLun.uuid == null) {
         return false;
      }

      // ESA ids come from the caller's spec, not from the host, so this match works even when the
      // host reports no disk mappings.
      if (vsanEsaDiskIds.contains(scsiLun.canonicalName)) {
         return true;
      }

      if (vsanDiskMappings == null) {
         return false;
      }

      for (DiskMapInfo diskMapInfo : vsanDiskMappings) {
          // A disk map entry without a mapping has nothing to compare and is skipped.
          if (diskMapInfo.mapping == null) {
          continue;
          }
          // The ssd disk of the mapping is compared by UUID.
          if (diskMapInfo.mapping.ssd != null && scsiLun.uuid.equals(diskMapInfo.mapping.ssd.uuid)) {
          return true;
          }

          // The capacity disks of the mapping are also compared by UUID; a match on any one of
          // them marks the LUN as used by vSAN.
          if (diskMapInfo.mapping.nonSsd != null) {
          for (ScsiDisk nonSsd : diskMapInfo.mapping.nonSsd) {
             if (scsiLun.uuid.equals(nonSsd.uuid)) {
                return true;
             }
          }
      }
      }

      return false;
   }
}
