/*
 * Serves datastore and host storage properties to the query data service. Public methods annotated
 * with @type compute properties for a datastore, a host or an inventory context by reading other
 * properties through the DataService and calling the host's DatastoreSystem and StorageSystem.
 * VMFS create and increase options, available disks, extents and multipathing views are built from
 * the host's StorageDeviceInfo and multipath state, matched to LUNs by canonical name. The file
 * URL methods parse bracketed datastore paths, walk the datacenter's inventory path and build
 * /folder/ URLs that go either through the VC service or straight to a qualifying host, each with
 * an optional service ticket. The only shared state is the injected services and the static
 * constants; the thread pool runs the available-disk queries in parallel.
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
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.client.configuration.ClientCapabilitiesService;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vsphere.client.common.util.ObjectNamesRetriever;
import com.vmware.vsphere.client.storage.DatastoreCreateOptionsQuerySpec;
import com.vmware.vsphere.client.storage.DatastoreFilePathsSpec;
import com.vmware.vsphere.client.storage.DatastoreFilePathsSpecEx;
import com.vmware.vsphere.client.storage.DatastoreIncreaseOptionsQuerySpec;
import com.vmware.vsphere.client.storage.DeviceMultipathingInfo;
import com.vmware.vsphere.client.storage.FileTransferEndpoint;
import com.vmware.vsphere.client.storage.ScsiDiskInfo;
import com.vmware.vsphere.client.storage.StorageDataService;
import com.vmware.vsphere.client.storage.VmfsExtentInfo;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;
import com.vmware.vsphere.client.storage.i18n.I18nUtil;
import com.vmware.vsphere.client.storage.util.HostStoragePropertyCache;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.utils.URIBuilder;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * <p>
 * Provider class for flat Datastore properties.
 * </p>
 *
 */
public class DatastorePropertyProvider implements PropertyProviderBean {

   private static final String NAME = "name";
   private static final String PARENT = "parent";
   private static final String DS_INFO_PROPERTY = "info";
   /**
    * Property paths read through QueryUtil; "name" serves both datastore and host queries, so NAME
    * and HOST_NAME_PROPERTY hold the same value.
    */
   private static final String HOST_CONNECTION_STATE_PROPERTY = "runtime.connectionState";
   private static final String HOST_NAME_PROPERTY = "name";
   private static final String HOST_VERSION_PROPERTY = "config.product.version";
   private static final String HOST_MOUNT_PROPERTY = "hostMount";
   private static final String HOST_DATASTORE_SYSTEM_PROPERTY = "datastoreSystem";
   private static final String HOST_STORAGE_SYSTEM_PROPERTY = "storageSystem";
   private static final String STORAGE_POD_RELATIONSHIP = "parentPod";
   /**
    * Read on the datastore's parentPod relation to tell whether Storage DRS is enabled on its
    * storage pod.
    */
   private static final String SDRS_ENABLED_PROPERTY = "podStorageDrsEntry.storageDrsConfig.podConfig.enabled";
   /**
    * The "._length" suffix asks the data service for the number of VMs, not the VM array, so the
    * value is read as an Integer.
    */
   private static final String DATASTORE_VMS_COUNT = "vm._length";
   /**
    * Keys of the map that getDatastoreFilesUrls converts into a DatastoreFilePathsSpec.
    */
   private static final String DATACENTER = "datacenterId";
   private static final String DATASTORE_PATH = "datastorePath";
   private static final String IS_STREAM_FORMAT = "isStreamFormat";
   /**
    * Query parameter names and values of the /folder/ URLs built by createFileUrl; enc=std is
    * added only when the values are pre-encoded once.
    */
   private static final String DC_PATH_PARAM = "dcPath";
   private static final String DS_NAME_PARAM = "dsName";
   private static final String DISK_FORMAT_PARAM = "diskFormat";
   private static final String DISK_FORMAT_STEAM = "StreamVmdk";
   private static final String FOLDER_ENDPOINT = "/folder/";
   private static final String ENCODING_FORMAT_PARAM = "enc";
   private static final String SINGLE_ENCODING_VALUE = "std";
   /**
    * Configuration key for forcing transfers through the VC; when it is absent, the client
    * capabilities service decides.
    */
   private static final String ALWAYS_TRANSFER_THROUGH_VC_CONFIGURATION = "filesbrowser.alwaysDownloadUploadFromVc";
   /**
    * Single-element datacenter path used in URLs that point straight at a host; its one entry is
    * added in the static block.
    */
   private static final List<String> ESX_DATACENTER_NAME = new ArrayList<String>();

   /**
    * Characters percent-encoded inside the URL path after the URI is built; the set holds only
    * "+".
    */
   private static final HashSet<String> pathEncodedChars = new HashSet<String>(Arrays.asList("+"));
   private static final String UTF_8 = "UTF-8";
   private static final String PATH_PART_GROUP_NAME = "pathPart";
   private static final String ESX_ENDPOINT_PROTOCOL = "https://";
   /**
    * VERSION_65 is the lowest host version allowed for direct transfer, and together with
    * VERSION_66 it bounds the 6.5.x range that gets double encoding.
    */
   private static final Version VERSION_65 = new Version("6.5.0");
   private static final Version VERSION_66 = new Version("6.6.0");
   /**
    * Lowercase percent-encoded form of "/", used both for a slash inside a name and as the
    * separator in double-encoded datacenter paths.
    */
   private static final String PATH_SEPARATOR_ENCODED = "%2f";
   private static final String PATH_SEPARATOR = "/";
   private static final String IPV6_HOSTNAME_FORMAT = "[%s]";
   private static final String HOST_CONFIG_SYSTEM_MANAGEMENT_PRIV = "Host.Config.SystemManagement";
   /**
    * Example: "[ds1] vm/disk.vmdk" gives datastoreName "ds1" and filePath "vm/disk.vmdk";
    * "[ds1]/a.txt" gives filePath "a.txt", because one optional space and one optional slash are
    * skipped after the bracket.
    */
   private static final Pattern DATASTORE_PATH_PATTERN = Pattern.compile("^\\[(?<datastoreName>.*?)\\]\\s{0,1}/{0,1}(?<filePath>.*)");
   private static final String FILE_PATH_GROUP = "filePath";
   /**
    * Resolved once, when the class loads, and used both as the base of new datastore names and as
    * a filter argument when existing names are read.
    */
   private static final String DEFAULT_DATASTORE_NAME = I18nUtil.getLocalizedString("datastore.defaultName");
   private static final String DATASTORE_TYPE = Datastore.class.getSimpleName();
   private static final Log _logger = LogFactory.getLog(DatastorePropertyProvider.class);

   private LegacyAuthorizationService _authorizationService;
   private DataService _dataService;
   private StorageDataService _storageDataService;
   private ConfigurationService _configurationService;
   private ClientCapabilitiesService _clientCapabilitiesService;
   /**
    * Used only by executeInParallel, so the available-disk queries compete with any other work
    * submitted to this pool.
    */
   private ThreadPoolExecutor _threadPoolExecutor;

   static {
      ESX_DATACENTER_NAME.add("ha-datacenter");
   }

   /**
    * Stores the injected services as they are; none is checked for null here.
    */
   public DatastorePropertyProvider(LegacyAuthorizationService authorizationService,
         DataService dataService,
         StorageDataService storageDataService,
         ConfigurationService configurationService,
         ThreadPoolExecutor threadPoolExecutor,
         ClientCapabilitiesService clientCapabilitiesService) {
      _authorizationService = authorizationService;
      _dataService = dataService;
      _storageDataService = storageDataService;
      _configurationService = configurationService;
      _threadPoolExecutor = threadPoolExecutor;
      _clientCapabilitiesService = clientCapabilitiesService;
   }

   /**
    * Get a host (connected if possible) connected to the given datastore.
    */
   @type("Datastore")
   public ManagedObjectReference getConnectedHost(
         ManagedObjectReference dsRef) throws Exception {
      // Passes true as the helper's second argument, whereas getVmfsDatastoreExtents passes false
      // to the same helper.
      return StorageUtil.getConnectedHostForDatastore(dsRef, true, _dataService);
   }

   /**
    * Get VMFS datastore increase (expand and/or extend) options for the given device.
    */
   @type("Datastore")
   public VmfsDatastoreOption[] getVmfsDatastoreIncreaseOptions(
         ManagedObjectReference datastoreRef,
         DatastoreIncreaseOptionsQuerySpec spec) throws Exception {
      if (datastoreRef == null) {
         _logger.error("getVmfsDatastoreIncreaseOptions: datastoreRef can't be null.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidDatastore"));
      }

      // Validation has to run first because spec.host and spec.scsiDiskInfo are dereferenced right
      // after it.
      validateDatastoreIncreaseOptionsQuerySpec(spec);

      DatastoreSystem datastoreSystem = _storageDataService
            .getHostDatastoreSystem(spec.host);
      if (datastoreSystem == null) {
         _logger.error("Failed to retrieve host's DatastoreSystem.");
         throw new IllegalArgumentException(
               I18nUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }

      // An expandable disk gets the expand options for that device plus extend options queried
      // with true; any other disk gets only extend options for its device path, queried with
      // false.
      if (spec.scsiDiskInfo.expandable) {
         VmfsDatastoreOption[] expandOptions = getExpandAndExtendOptions(
               datastoreRef, datastoreSystem, spec);
         return expandOptions;
      } else {
         VmfsDatastoreOption[] extendOptions = datastoreSystem
               .queryVmfsDatastoreExtendOptions(datastoreRef,
                     spec.scsiDiskInfo.disk.devicePath, false);

         return extendOptions;
      }
   }

   /**
    * Get VMFS datastore create options for available device.
    */
   @type("HostSystem")
   public VmfsDatastoreOption[] getVmfsDatastoreCreateOptions(
         ManagedObjectReference hostRef,
         DatastoreCreateOptionsQuerySpec spec) throws Exception {
      // Ensures spec and spec.scsiDiskInfo are non-null before the device path is read below;
      // vmfsMajorVersion is passed to the host unchanged.
      validateDatastoreCreateOptionsQuerySpec(spec);

      DatastoreSystem datastoreSystem = _storageDataService
            .getHostDatastoreSystem(hostRef);
      if (datastoreSystem == null) {
         _logger.error("getVmfsDatastoreCreateOptions: Failed to retrieve host's datastoreSystem");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.failedToRetrieveHostInfo"));
      }

      // The options come straight from the host for the chosen device path, and a null result is
      // returned as is.
      VmfsDatastoreOption[] options = datastoreSystem.queryVmfsDatastoreCreateOptions(spec.scsiDiskInfo.disk.devicePath,
            spec.vmfsMajorVersion);

      return options;
   }

   /**
    * Returns the sum of the disk shares on the provided datastore.
    */
   @type("Datastore")
   public long getSharesValue(ManagedObjectReference datastoreRef) throws Exception {
      if (datastoreRef == null) {
         _logger.error("datastoreRef can't be null.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidDatastore"));
      }

      // obtain all virtual disks related to this datastore
      Constraint dsVmsConstraint = QueryUtil.createConstraintForRelationship(
            datastoreRef, "vm",
            "VirtualMachine");
      QuerySpec dsVirtualDisksQuery = QueryUtil.buildQuerySpec(dsVmsConstraint,
            new String[] {
              "virtualDisks"
            });

      // calculates shares value from each of them
      ResultSet resultSet = QueryUtil.getData(_dataService, dsVirtualDisksQuery);
      // A datastore with no VMs yields zero shares.
      if (resultSet.items.length == 0) {
         return 0;
      }

      long dsShares = 0;
      for (ResultItem resItem : resultSet.items){
         // A VM whose virtualDisks value is null adds nothing.
         if (resItem.properties[0].value != null) {
            VirtualDisk[] vDisks = (VirtualDisk[]) resItem.properties[0].value;
            for (VirtualDisk vDisk : vDisks) {
               // filter the virtual disks by the given datastore
               if (vDisk.backing instanceof VirtualDevice.FileBackingInfo) {
                  VirtualDevice.FileBackingInfo fileBacking = (VirtualDevice.FileBackingInfo) vDisk.backing;
                  // A VM may have disks on several datastores; only disks whose file backing
                  // points at datastoreRef are counted.
                  if (ManagedObjectUtil.areEqual(fileBacking.datastore, datastoreRef)) {
                     // The storageIOAllocation shares win; the disk's own shares are read only
                     // when storageIOAllocation is absent. Example: disks with 1000 and 2000
                     // shares on this datastore plus a 500-share disk elsewhere sum to 3000.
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
    * Retrieves the value of the intercept property from the storage IORM device model.
    * 
    * @param datastoreRef
    *           - the datastore for which the value will be retrieved.
    * @throws Exception
    */
   @type("Datastore")
   public double getDeviceModelIntercept(ManagedObjectReference datastoreRef)
         throws Exception {
      // Stays 0 when the VC is older than 5.1, when its version can't be read, or when no device
      // model is returned.
      double intercept = 0;
      if (isVC51orLater(datastoreRef.getServerGuid())) {
         StorageResourceManager srm = StorageUtil.getStorageManager(datastoreRef);
         StorageResourceManager.IORMDeviceModel iormModel = srm.GetStorageIORMDeviceModel(datastoreRef);
         if (iormModel != null) {
            intercept = iormModel.lqIntercept;
         }
      }

      return intercept;
   }

   /**
    * Returns a list of available disks for VMFS creation for the given host.
    */
   @type("HostSystem")
   public ScsiDiskInfo[] getAvailableDisksForVmfs(final ManagedObjectReference hostRef,
         final ManagedObjectReference datastoreRef) throws Throwable {
      // Captures the caller's HTTP request so that the pool threads below can install it through
      // SessionUtil before they query.
      final HttpServletRequest threadContext = SessionUtil.getHttpRequest();
      SessionUtil.setHttpRequest(threadContext);

      // Both system references come from one query and are matched by property name, so the order
      // of the returned values doesn't matter.
      PropertyValue[] hostProperties = QueryUtil.getProperties(_dataService, hostRef,
            new String[] {
               HOST_DATASTORE_SYSTEM_PROPERTY,
               HOST_STORAGE_SYSTEM_PROPERTY
            });

      ManagedObjectReference datastoreSystemMor = null;
      ManagedObjectReference storageSystemMor = null;
      for (int i = 0;i < hostProperties.length; i++) {
         if (HOST_DATASTORE_SYSTEM_PROPERTY.equals(hostProperties[i].propertyName)) {
            datastoreSystemMor = (ManagedObjectReference) hostProperties[i].value;
         } else if (HOST_STORAGE_SYSTEM_PROPERTY.equals(hostProperties[i].propertyName)) {
            storageSystemMor = (ManagedObjectReference) hostProperties[i].value;
         }
      }

      // getManagedObject returns null for a null reference, so a missing property ends in the
      // error below.
      final DatastoreSystem datastoreSystem = getManagedObject(datastoreSystemMor);
      if (datastoreSystem == null) {
         _logger.error("getAvailableDisksForVmfs: Failed to retrieve host's datastoreSystem.");
         throw new IllegalArgumentException(
               I18nUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }

      final StorageSystem storageSystem = getManagedObject(storageSystemMor);
      if (storageSystem == null) {
         _logger.error("Failed to retrieve host's StorageSystem.");
         throw new IllegalArgumentException(
               I18nUtil.getLocalizedString("error.failedToRetrieveStorageSystemInfo"));
      }

      // Retrieve all needed information in parallel
      List<Future<Object>> vmfsDataQueries = executeInParallel(
            new Callable<Object>() {
               @Override
               public Object call() throws Exception {
                  // Each task runs on a pool thread, so the captured request has to be installed
                  // there before the data service is queried.
                  SessionUtil.setHttpRequest(threadContext);
                  return QueryUtil.getProperty(_dataService, storageSystem._getRef(),
                     "storageDeviceInfo");
               }
            },
            new Callable<Object>() {
               @Override
               public Object call() throws Exception {
                  SessionUtil.setHttpRequest(threadContext);
                  return datastoreSystem.queryAvailableDisksForVmfs(datastoreRef);
               }
            },
            new Callable<Object>() {
               @Override
               public Object call() throws Exception {
                  // With no datastore, the third result is the host's unresolved VMFS volumes;
                  // with a datastore, it is the expand options, or null when StorageUtil reports
                  // that the datastore system doesn't support extent expansion.
                  if (datastoreRef == null) {
                     SessionUtil.setHttpRequest(threadContext);
                     return storageSystem.queryUnresolvedVmfsVolume();
                  } else if (!StorageUtil.isVmfsExtentExpansionSupported(datastoreSystem)) {
                     return null;
                  }

                  SessionUtil.setHttpRequest(threadContext);
                  return datastoreSystem.queryVmfsDatastoreExpandOptions(datastoreRef);
               }
            }
         );

      // invokeAll has already waited for every task, so these get calls don't block; indexes 0, 1
      // and 2 follow the order in which the tasks were passed.
      StorageDeviceInfo deviceInfo = (StorageDeviceInfo) getFutureResult(
            vmfsDataQueries.get(0));
      if (deviceInfo == null) {
         _logger.error("Failed to retrieve host's StorageDeviceInfo.");
         throw new IllegalArgumentException(
               I18nUtil.getLocalizedString("error.failedToRetrieveHostInfo"));
      }

      // A null disk array becomes an empty list in createScsiDiskInfos, and a task's exception is
      // rethrown here as its original cause.
      ScsiDisk[] disks = (ScsiDisk[]) getFutureResult(vmfsDataQueries.get(1));

      List<ScsiDiskInfo> diskInfos = createScsiDiskInfos(disks, deviceInfo);

      // Tests datastoreRef exactly as the third task did, so the cast matches what that task
      // returned.
      if (datastoreRef == null) {
         UnresolvedVmfsVolume[] unresolvedVmfsVolumes = (UnresolvedVmfsVolume[]) getFutureResult(
               vmfsDataQueries.get(2));
         populateUnresolvedVmfsVolumeInfo(diskInfos, unresolvedVmfsVolumes);
      } else {
         VmfsDatastoreOption[] expandOptions = (VmfsDatastoreOption[]) getFutureResult(
               vmfsDataQueries.get(2));
         populateExpandableProperties(diskInfos, expandOptions, deviceInfo);
      }

      return diskInfos.toArray(new ScsiDiskInfo[diskInfos.size()]);
   }

   @SafeVarargs
   private final List<Future<Object>> executeInParallel(Callable<Object>... tasks) {
      // invokeAll blocks until every task has finished or failed; on interrupt the thread's flag
      // is restored and an IllegalStateException ends the property request.
      try {
         return _threadPoolExecutor.invokeAll(Arrays.asList(tasks));
      } catch (InterruptedException e) {
         _logger.error(DatastorePropertyProvider.class.getSimpleName()
               + ": The executor has been interrupted:", e);
         Thread.currentThread().interrupt();
         throw new IllegalStateException(DatastorePropertyProvider.class.getSimpleName()
               + ": The executor has been interrupted", e);
      }
   }

   /**
    * Unchecked cast: the type is fixed by the variable the result is assigned to, and a null
    * reference short-circuits to null.
    */
   private <T extends ManagedObject> T getManagedObject(
         ManagedObjectReference mor) throws Exception {
      if (mor == null) {
         return null;
      }

      return (T) ManagedObjectUtil.getManagedObject(mor);
   }

   /**
    * Unwraps a task's ExecutionException so that the task's own throwable reaches the caller; a
    * null future, or an interrupt while waiting, yields null after logging.
    */
   private <T> T getFutureResult(Future<Object> future) throws Throwable {
      if (future == null){
         return null;
      }
      try {
         return (T) future.get();
      } catch (InterruptedException e) {
         _logger.error(DatastorePropertyProvider.class.getSimpleName()
               + ": The executor has been interrupted:", e);
         return null;
      } catch (ExecutionException e) {
         throw e.getCause();
      }
   }

   /**
    * Gets device multipathing information about the available paths, policies,
    * and plugin.
    *
    */
   @type("HostSystem")
   public DeviceMultipathingInfo getDeviceMultipathingInfo(ManagedObjectReference hostRef,
         String deviceCanonicalName) throws Exception {

      if (hostRef == null) {
         _logger.error("getDeviceMultipathingInfo: hostRef can't be null.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidHost"));
      }

      // Both null and the empty string are rejected before any query is made.
      if (deviceCanonicalName == null || deviceCanonicalName.length() == 0) {
         _logger.error("getDeviceMultipathingInfo: invalid deviceCanonicalName.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidArgument"));
      }

      HostSystem.ConnectionState hostConnectionState = (HostSystem.ConnectionState) QueryUtil
            .getProperty(_dataService,
               hostRef, HOST_CONNECTION_STATE_PROPERTY);

      // Any state other than connected, including a null state, ends with null rather than an
      // exception.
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

      // The cache bundles both infos with lookups keyed by LUN key, which the internal helpers
      // read for logical units, devices and plug-store plugins.
      HostStoragePropertyCache cache = new HostStoragePropertyCache(sdi, msi);
      // Returns null when no LUN on the host has this canonical name.
      return getDeviceMultipathingInfoInternal(cache, deviceCanonicalName);
   }

   /**
    * Gets the multipathing info for each SCSI device that backs the datastore.
    *
    */
   @type("HostSystem")
   public DeviceMultipathingInfo[] getExtentsMultipathingInfo(ManagedObjectReference hostRef,
         ManagedObjectReference datastoreRef) throws Exception {

      if (hostRef == null) {
         _logger.error("getExtentsMultipathingInfo: hostRef can't be null.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidHost"));
      }

      if (datastoreRef == null) {
         _logger.error("getExtentsMultipathingInfo: datastoreRef can't be null.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidDatastore"));
      }

      Datastore.Info dsInfo = (Datastore.Info) QueryUtil.getProperty(_dataService,
            datastoreRef, DS_INFO_PROPERTY);

      // instanceof also rejects a null info, so a missing info and a non-VMFS datastore raise the
      // same error.
      if (!(dsInfo instanceof VmfsDatastoreInfo)) {
         _logger.error("getExtentsMultipathingInfo: datastore is not VMFS.");
         throw new IllegalArgumentException(I18nUtil
               .getLocalizedString("error.dsIsNotVMFS"));
      }

      HostSystem.ConnectionState hostConnectionState = (HostSystem.ConnectionState) QueryUtil
            .getProperty(_dataService, hostRef,
                  HOST_CONNECTION_STATE_PROPERTY);

      if (hostConnectionState != HostSystem.ConnectionState.connected) {
         // A disconnected host yields no multipathing info
         return new DeviceMultipathingInfo[0];
      }

      StorageDeviceInfo sdi = _storageDataService.getHostStorageDeviceInfo(hostRef);

      // An empty array is returned here rather than null, unlike the single-device
      // getDeviceMultipathingInfo.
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
      return getExtentsMultipathingInfoInternal((VmfsDatastoreInfo) dsInfo, cache);
   }

   /**
    * The result runs in parallel with vmfs.extent: element i describes the device named by extent
    * i's diskName, and it is null when no LUN has that name.
    */
   private static DeviceMultipathingInfo[] getExtentsMultipathingInfoInternal(
         VmfsDatastoreInfo vmfsInfo, HostStoragePropertyCache cache) {
      if (vmfsInfo.vmfs == null || vmfsInfo.vmfs.extent == null
            || vmfsInfo.vmfs.extent.length == 0) {
         return new DeviceMultipathingInfo[0];
      }

      DeviceMultipathingInfo[] deviceInfos = new DeviceMultipathingInfo[vmfsInfo.vmfs.extent.length];
      for (int i = 0; i < deviceInfos.length; i++) {
         deviceInfos[i] = getDeviceMultipathingInfoInternal(cache,
               vmfsInfo.vmfs.extent[i].diskName);
      }
      return deviceInfos;
   }

   private static DeviceMultipathingInfo getDeviceMultipathingInfoInternal(
         HostStoragePropertyCache cache, String deviceCanonicalName) {
      // A linear scan of the host's LUNs; the first LUN whose canonical name matches builds the
      // result.
      for (ScsiLun scsiLun : cache.storageDeviceInfo.scsiLun) {
         if (!deviceCanonicalName.equals(scsiLun.canonicalName)) {
            continue;
         }

         DeviceMultipathingInfo deviceInfo = new DeviceMultipathingInfo();

         deviceInfo.deviceDisplayName = scsiLun.displayName;
         deviceInfo.canonicalName = scsiLun.canonicalName;
         MultipathInfo.LogicalUnit logicalUnit = cache.lunLogicalUnits
               .get(scsiLun.key);
         // The logical unit id and policies stay unset when the multipath state has no entry for
         // this LUN key.
         if (logicalUnit != null) {
            deviceInfo.logicalUnitId = logicalUnit.id;
            deviceInfo.pathSelectionPolicy = logicalUnit.policy;
            deviceInfo.storageArrayTypePolicy = logicalUnit.storageArrayTypePolicy;
         }

         deviceInfo.ownerPlugin = StorageUtil.getLunPluginName(cache, scsiLun);

         PlugStoreTopology.Device device = cache.lunDevices.get(scsiLun.key);
         if (device.path == null) {
            deviceInfo.paths = new StoragePathData[0];
         } else {
            // Paths masked under the plug-store plugins are dropped; example: a device with four
            // paths, one of them masked, reports three.
            PlugStoreTopology.Plugin[] pstPluginsArray = cache.pstPlugins
                  .values()
                  .toArray(new PlugStoreTopology.Plugin[cache.pstPlugins.size()]);
            ArrayList<StoragePathData> paths = new ArrayList<>();
            for (int pathIndex = 0; pathIndex < device.path.length; pathIndex++) {
               if (!StorageUtil.isPathMasked(device.path[pathIndex], pstPluginsArray)) {
                  paths.add(StorageUtil.buildStoragePathData(device.path[pathIndex], cache));
               }
            }
            deviceInfo.paths = paths.toArray(new StoragePathData[paths.size()]);
         }

         return deviceInfo;
      }

      // Reached only when no LUN carries the requested canonical name.
      return null;
   }

   /**
    * Gets information about every extent in a VMFS datastore.
    *
    */
   @type("Datastore")
   public VmfsExtentInfo[] getVmfsDatastoreExtents(ManagedObjectReference datastoreRef)
         throws Exception {
      if (datastoreRef == null) {
         _logger.error("getVmfsDatastoreExtents: datastoreRef can't be null.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidDatastore"));
      }

      Datastore.Info dsInfo = (Datastore.Info) QueryUtil.getProperty(_dataService,
            datastoreRef, DS_INFO_PROPERTY);

      if (!(dsInfo instanceof VmfsDatastoreInfo)) {
         _logger.error("getVmfsDatastoreExtents: datastore is not VMFS.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidDatastore"));
      }

      // Without a connected host the extents can't be matched to host devices, so an empty array
      // is returned instead of an error.
      ManagedObjectReference hostRef = StorageUtil.getConnectedHostForDatastore(
            datastoreRef, false, _dataService);
      if (hostRef == null) {
         return new VmfsExtentInfo[0];
      }

      // The datastore info was checked above, so the cast to VmfsDatastoreInfo holds.
      return getDatastoreExtentsInternal((VmfsDatastoreInfo) dsInfo, hostRef);
   }

   /**
    * Check if the current process should display warning message when SDRS is
    * disabled on a datastore enter maintenance mode
    */
   @type("Datastore")
   public boolean getShouldWarnOnDatastoreEnterMaintenanceMode(
         ManagedObjectReference datastoreRef) throws Exception {

      if (datastoreRef == null) {
         _logger.error("getShouldWarnOnDatastoreEnterMaintenanceMode : datastoreRef can't be null.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidDatastore"));
      }

      boolean isSDRSDisabled = false;

      // First get the storage pod and its SDRS enabled flag from the data
      // service
      PropertyValue[] sdrsEnabledPV = QueryUtil.getPropertyForRelatedObjects(
            _dataService, datastoreRef, STORAGE_POD_RELATIONSHIP,
            StoragePod.class.getSimpleName(), SDRS_ENABLED_PROPERTY);

      // A datastore outside any storage pod returns no value, which leaves SDRS counted as enabled
      // and the result false; only the first pod's flag is read.
      if ((sdrsEnabledPV != null) && (sdrsEnabledPV.length > 0)) {
         isSDRSDisabled = !(Boolean) sdrsEnabledPV[0].value;
      }

      boolean vmsFound = false;

      if (isSDRSDisabled) {
         // If SDRS is disabled on the storage pod now check count of the vms
         // using this datastore
         Integer vmCount = (Integer)
               QueryUtil.getProperty(_dataService, datastoreRef, DATASTORE_VMS_COUNT);

         // The result is true only when SDRS is off on the pod and at least one VM uses the
         // datastore; example: SDRS off and 3 VMs gives true, SDRS off and 0 VMs gives false.
         if (vmCount > 0) {
            vmsFound = true;
         }
      }

      return isSDRSDisabled && vmsFound;
   }


   /**
    * Gets the name of the Vasa provider that manages the DS.
    */
   @type("Datastore")
   public String getVvolStorageProvider(ManagedObjectReference datastoreRef) throws
         Exception {
      if (datastoreRef == null) {
         _logger.error("getVvolStorageProvider: datastoreRef can't be null.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidDatastore"));
      }

      Datastore.Info dsInfo = (Datastore.Info) QueryUtil.getProperty(_dataService,
            datastoreRef, DS_INFO_PROPERTY);

      // instanceof also rejects a null info, so only VVOL datastores get past this check.
      if (!(dsInfo instanceof VvolDatastoreInfo)) {
         _logger.error("getVvolStorageProvider: datastore is not VVOL.");
         throw new IllegalArgumentException(I18nUtil
               .getLocalizedString("error.invalidDatastoreType"));
      }

      // StorageUtil derives the provider name from the datastore's VVOL volume.
      String vVolSPName = StorageUtil.getVvolDeviceName(((VvolDatastoreInfo) dsInfo).vvolDS);
      return vVolSPName;
   }

   /**
    * Gets information about all vasa providers that manage the DS storage
    * container.
    */
   @type("Datastore")
   public VimVasaProviderInfo[] getDatastoreStorageProvidersData(ManagedObjectReference datastoreRef) throws
         Exception {
      if (datastoreRef == null) {
         _logger.error("getDatastoreStorageProvidersData: datastoreRef can't be null.");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidDatastore"));
      }

      Datastore.Info dsInfo = (Datastore.Info) QueryUtil.getProperty(_dataService,
            datastoreRef, DS_INFO_PROPERTY);

      if ((dsInfo == null) || !(dsInfo instanceof VvolDatastoreInfo)) {
         _logger.error("getDatastoreStorageProvidersData: datastore is not VVOL.");
         throw new IllegalArgumentException(I18nUtil
               .getLocalizedString("error.invalidDatastoreType"));
      }
      VvolVolume vvolDS = ((VvolDatastoreInfo) dsInfo).vvolDS;

      // A missing VVOL volume or provider list gives an empty array, not an error.
      if ((vvolDS == null) || vvolDS.vasaProviderInfo == null) {
         return new VimVasaProviderInfo[0];
      }

      VimVasaProviderInfo[] providers = vvolDS.vasaProviderInfo;
      return providers;
   }

   private VmfsExtentInfo[] getDatastoreExtentsInternal(VmfsDatastoreInfo vmfsInfo,
         ManagedObjectReference hostRef) throws Exception {

      if (vmfsInfo.vmfs == null || vmfsInfo.vmfs.extent == null
            || vmfsInfo.vmfs.extent.length == 0) {
         return new VmfsExtentInfo[0];
      }

      StorageDeviceInfo storageDeviceInfo = _storageDataService
            .getHostStorageDeviceInfo(hostRef);
      if (storageDeviceInfo == null) {
         return new VmfsExtentInfo[0];
      }

      // devicePaths runs in parallel with extents; an entry stays null when no LUN matches that
      // extent's disk name.
      VmfsExtentInfo[] extents = new VmfsExtentInfo[vmfsInfo.vmfs.extent.length];
      String[] devicePaths = new String[extents.length];
      for (int i = 0; i < extents.length; i++) {
         extents[i] = new VmfsExtentInfo();
         extents[i].extentPartition = vmfsInfo.vmfs.extent[i];
         // The matching LUN is read as a ScsiDisk for its device path, SSD flag and disk type, and
         // the scan stops at the first match.
         for (ScsiLun lun : storageDeviceInfo.scsiLun) {
            if (!extents[i].extentPartition.diskName.equals(lun.canonicalName)) {
               continue;
            }

            extents[i].deviceDisplayName = lun.displayName;
            devicePaths[i] = ((ScsiDisk) lun).devicePath;
            extents[i].isSsd = ((ScsiDisk) lun).ssd;
            extents[i].scsiDiskType = ((ScsiDisk) lun).scsiDiskType;
            break;
         }
      }

      // Sets partition info for every extent.
      StorageSystem storageSystem = _storageDataService.getHostStorageSystem(hostRef);
      // One host call fetches partition info for all device paths at once.
      DiskPartitionInfo[] partitionInfos = storageSystem
            .retrieveDiskPartitionInfo(devicePaths);
      // Partition info is assigned by position only when the host returns one entry per extent;
      // otherwise every extent is returned without partitionInfo.
      if (partitionInfos != null && partitionInfos.length == extents.length) {
         for (int i = 0; i < extents.length; i++) {
            extents[i].partitionInfo = partitionInfos[i];
         }
      }

      return extents;
   }

   /**
    * Checks only that the spec and its scsiDiskInfo are non-null; either failure uses the same
    * localized invalid-argument message.
    */
   private static void validateDatastoreCreateOptionsQuerySpec(DatastoreCreateOptionsQuerySpec spec) {
      if (spec == null) {
         _logger.error("Invalid argument - DatastoreCreateOptionsQuerySpec");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
                  "error.invalidArgument"));
      }
      if (spec.scsiDiskInfo == null) {
         _logger.error("Invalid argument - DatastoreCreateOptionsQuerySpec.scsiDiskInfo");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
                  "error.invalidArgument"));
      }
   }

   /**
    * Checks spec, host and scsiDiskInfo for null in that order, each failure giving the same
    * localized invalid-argument message.
    */
   private static void validateDatastoreIncreaseOptionsQuerySpec(DatastoreIncreaseOptionsQuerySpec spec) {
      if (spec == null) {
         _logger.error("Invalid argument - DatastoreIncreaseOptionsQuerySpec");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
                  "error.invalidArgument"));
      }
      if (spec.host == null) {
         _logger.error("Invalid argument - DatastoreIncreaseOptionsQuerySpec.host");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
                  "error.invalidArgument"));
      }
      if (spec.scsiDiskInfo == null) {
         _logger.error("Invalid argument - DatastoreIncreaseOptionsQuerySpec.scsiDiskInfo");
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
                  "error.invalidArgument"));
      }
   }

   private static VmfsDatastoreOption[] getExpandAndExtendOptions(
         ManagedObjectReference datastoreRef, DatastoreSystem datastoreSystem,
         DatastoreIncreaseOptionsQuerySpec spec) throws Exception {
      // Only expand options whose expand spec targets the requested disk's canonical name are
      // kept.
      ArrayList<VmfsDatastoreOption> options = filterExpandOptionByDevice(spec.scsiDiskInfo.disk,
            datastoreSystem.queryVmfsDatastoreExpandOptions(datastoreRef));

      VmfsDatastoreOption[] extendOptions = datastoreSystem
            .queryVmfsDatastoreExtendOptions(datastoreRef,
                  spec.scsiDiskInfo.disk.devicePath, true);

      // If the expand disk option list is empty return just the extend options
      if (options.size() != 0) {
         // The extend options are appended after the matching expand options, so expand entries
         // come first in the combined result.
         if (extendOptions != null) {
            for (VmfsDatastoreOption extendOption : extendOptions) {
               options.add(extendOption);
            }
         }
         return options.toArray(new VmfsDatastoreOption[0]);
      } else {
         // Returned as the host gave it, which may be null.
         return extendOptions;
      }
   }

   private static ArrayList<VmfsDatastoreOption> filterExpandOptionByDevice(
         ScsiDisk disk, VmfsDatastoreOption[] options) {
      ArrayList<VmfsDatastoreOption> filteredOptions = new ArrayList<VmfsDatastoreOption>();
      // Keeps the host's order of the matching options; the options array itself must not be null.
      for (VmfsDatastoreOption vmfsOption : options) {
         if (isVmfsExpandOptionForDevice(vmfsOption, disk)) {
            filteredOptions.add(vmfsOption);
         }
      }

      return filteredOptions;
   }

   private static boolean isVmfsExpandOptionForDevice(
         VmfsDatastoreOption vmfsOption, ScsiDisk scsiDisk) {
      // Options with another spec type, or a null option or disk, never match; otherwise the match
      // is by the expand extent's disk name against the disk's canonical name.
      if (vmfsOption == null
              || scsiDisk == null
              || !(vmfsOption.spec instanceof VmfsDatastoreExpandSpec)) {
         return false;
      }

      return ((VmfsDatastoreExpandSpec) vmfsOption.spec).extent.diskName
              .equals(scsiDisk.canonicalName);
   }

   private static void populateUnresolvedVmfsVolumeInfo(List<ScsiDiskInfo> diskInfos,
         UnresolvedVmfsVolume[] unresolvedVolumes) {
      if (unresolvedVolumes == null || unresolvedVolumes.length == 0) {
         return;
      }

      for (UnresolvedVmfsVolume unresolvedVolume : unresolvedVolumes) {
         for (UnresolvedVmfsExtent unresolvedVmfsExtent : unresolvedVolume.extent) {
            String extentPath = unresolvedVmfsExtent.devicePath;
            // Example: an extent device path "disk:1" becomes "disk" and is compared with each
            // available disk's device path; a path without a colon is compared unchanged.
            int lastColon = unresolvedVmfsExtent.devicePath.lastIndexOf(':');
            if (lastColon != -1) {
               // Remove the partition from the device path
               extentPath = extentPath.substring(0, lastColon);
            }

            for (ScsiDiskInfo diskInfo : diskInfos) {
               if (!diskInfo.disk.devicePath.equals(extentPath)) {
                  continue;
               }

               if (diskInfo.unresolvedExtent == null
                     || !diskInfo.unresolvedExtent.isHeadExtent) {
                  // Don't overwrite the disk info already set from a head extent.
                  diskInfo.vmfsLabel = unresolvedVolume.vmfsLabel;
                  diskInfo.unresolvedExtent = unresolvedVmfsExtent;
                  diskInfo.resolveStatus = unresolvedVolume.resolveStatus;
                  diskInfo.volumeSignature = unresolvedVolume.vmfsUuid;
               }

               // The loop stops after the first disk info with this device path, whether or not
               // that entry was updated.
               break;
            }
         }
      }
   }

   private static void populateExpandableProperties(List<ScsiDiskInfo> diskInfos,
         VmfsDatastoreOption[] expandOptions, StorageDeviceInfo storageDeviceInfo) {
      if (expandOptions == null || expandOptions.length == 0) {
         return;
      }

      for (VmfsDatastoreOption vmfsOption : expandOptions) {
         boolean isVmfsOptionDiskFound = false;

         for (ScsiDiskInfo diskInfo : diskInfos) {
            // Every listed disk that the option targets is flagged, not only the first one.
            if (isVmfsExpandOptionForDevice(vmfsOption, diskInfo.disk)) {
               diskInfo.expandable = true;
               isVmfsOptionDiskFound = true;
            }
         }

         // For devices not among the available disks, look up the SCSI disk
         // by the expand spec's disk name and add it as expandable.
         if (!isVmfsOptionDiskFound
               && (vmfsOption.spec instanceof VmfsDatastoreExpandSpec)
               && (storageDeviceInfo.scsiLun != null)) {
            String vmfsOptionDiskName = ((VmfsDatastoreExpandSpec) vmfsOption.spec).extent.diskName;
            // An expand spec without a disk name is skipped, since there is nothing to match.
            if (vmfsOptionDiskName == null || vmfsOptionDiskName.isEmpty()) {
               continue;
            }

            for (ScsiLun scsiLun : storageDeviceInfo.scsiLun) {
               // LUNs that aren't ScsiDisk are skipped; the first ScsiDisk with this name is
               // appended as expandable, growing the list the caller returns.
               if (!(scsiLun instanceof ScsiDisk)) {
                  continue;
               }

               if (vmfsOptionDiskName.equals(scsiLun.canonicalName)) {
                  ScsiDiskInfo diskInfo = createScsiDiskInfo((ScsiDisk) scsiLun, storageDeviceInfo);
                  diskInfo.expandable = true;
                  diskInfos.add(diskInfo);
                  break;
               }
            }
         }
      }
   }

   private static List<ScsiDiskInfo> createScsiDiskInfos(ScsiDisk[] disks, StorageDeviceInfo deviceInfo) {
      List<ScsiDiskInfo> result = new ArrayList<>();
      // A null disk array gives an empty mutable list, so populateExpandableProperties can still
      // append to it.
      if (disks == null) {
         return result;
      }

      for (ScsiDisk disk : disks) {
         result.add(createScsiDiskInfo(disk, deviceInfo));
      }

      return result;
   }

   private static ScsiDiskInfo createScsiDiskInfo(ScsiDisk disk, StorageDeviceInfo storageDeviceInfo) {
      ScsiDiskInfo result = new ScsiDiskInfo();
      result.disk = disk;
      // The LUN number is looked up by canonical name, and expandable starts false until
      // populateExpandableProperties sets it.
      result.lun = StorageUtil.getDiskLunNumber(storageDeviceInfo, disk.canonicalName);
      result.expandable = false;

      return result;
   }

   /**
    * Checks if VC version is >= 5.1.
    *
    * @return true if VC version >= 5.1
    * @param serverGuid
    *           the target server to be tested
    */
   private boolean isVC51orLater(final String serverGuid) {
      try {
         final VcService service = VimSessionUtil.getService(serverGuid);
         String apiVersion = service.getServiceVersion();
         final Version version = new Version(apiVersion);
         // Example: "6.0.0" compares at or above 5.1.0 and gives true, while "5.0.0" gives false;
         // any exception, including an unreadable version, gives false.
         return version.compareTo(new Version("5.1.0")) >= 0;
      } catch (Exception exception) {
         // if we could not determine the version we assume its false
         _logger.error("[DatastorePropertyProvider failed in determining VC version]", exception);
      }
      return false;
   }

   /**
    * Get a valid and unique datastore Name based on the standard datastore name and all existing datastores names.
    *
    * @param context
    *           Used to obtain the topologically closest datacenter where the new datastore name will be created.
    */
   @type("Folder,Datacenter,HostSystem,ComputeResource,ClusterComputeResource")
   public String getNewUniqueDatastoreName(ManagedObjectReference context) {
      // The existing names are those within the context's datacenter as returned by
      // ObjectNamesRetriever; StringUtil then forms the new name from them, the default name and a
      // space separator.
      ArrayList<String> existingNames = getAllDatastoreNames(context);
      String newUniqueDatastoreName = StringUtil.getIndexedString(existingNames, DEFAULT_DATASTORE_NAME, " ");
      return newUniqueDatastoreName;
   }

   private ArrayList<String> getAllDatastoreNames(ManagedObjectReference context) {
      ArrayList<String> existingNames = null;
      try {
         // Restricted to objects of type Datastore, with the localized default name passed as an
         // argument.
         existingNames = ObjectNamesRetriever
               .getNamesOfAllObjectsWithinDatacenter(_dataService,
                  context, DATASTORE_TYPE, DEFAULT_DATASTORE_NAME);
      } catch (Exception e) {
         _logger.error(e);
      }
      // Returns null when the lookup throws, and the exception is only logged.
      return existingNames;
   }


   /**
    * Gets the URLs of the files, with the file spec given as a map.
    */
   @type("Datastore")
   public String[] getDatastoreFilesUrls(ManagedObjectReference datastore,
         Map<String, Object> fileSpecMap) throws Exception {
      DatastoreFilePathsSpec param = new DatastoreFilePathsSpec();
      param.datacenter = (ManagedObjectReference) fileSpecMap.get(DATACENTER);
      param.datastorePaths = (String[]) fileSpecMap.get(DATASTORE_PATH);
      // True only when the map holds Boolean.TRUE; a missing value or the string "true" gives
      // false.
      param.isStreamFormat = Boolean.TRUE.equals(fileSpecMap.get(IS_STREAM_FORMAT));
      return getFilesUrls(datastore, param);
   }

   /**
    * Gets the URLs of the files.
    *
    * @return Array of file URLs.
    */
   @type("Datastore")
   public String[] getFilesUrls(ManagedObjectReference datastore, DatastoreFilePathsSpec fileSpec)
         throws Exception {
      List<String> fileUrls = new ArrayList<>();
      // URLs go through the VC service that owns the datastore, found by the datastore reference's
      // server GUID.
      String vcServiceUrl = getServiceUrl(datastore.getServerGuid());
      List<String> datacenterPath = getInventoryPath(fileSpec.datacenter);
      String datastoreName = getDatastoreName(datastore);
      for (String datastorePath : fileSpec.datastorePaths) {
         // A path that doesn't match the bracket pattern gives a null file path, createFileUrl
         // then returns null and the entry is skipped, so the result can be shorter than the
         // input.
         String filePath = getFilePath(datastorePath);
         // encodeTwice is false for VC URLs, so values are pre-encoded once and enc=std is added.
         String fileUrl = createFileUrl(vcServiceUrl, datacenterPath, datastoreName, filePath,
               false, fileSpec.isStreamFormat);
         if (fileUrl != null) {
            fileUrls.add(fileUrl);
         }
      }
      return fileUrls.toArray(new String[fileUrls.size()]);
   }

   /**
    * Gets the endpoints of the files.
    *
    * @return Array of FileTransferEndpoint.
    */
   @type("Datastore")
   public FileTransferEndpoint[] getFileTransferEndpoints(ManagedObjectReference datastore, DatastoreFilePathsSpec fileSpec)
         throws Exception {
      List<FileTransferEndpoint> endpoints = new ArrayList<>();

      String alwaysTransferThroughVcCfg = _configurationService.getProperty(ALWAYS_TRANSFER_THROUGH_VC_CONFIGURATION);
      // The configuration value wins when it is set: only "true", in any case, enables proxying,
      // and any other value disables it; when it is unset, the client capabilities service
      // decides.
      boolean alwaysTransferThroughVc = alwaysTransferThroughVcCfg == null
            ? _clientCapabilitiesService.isFileBrowserDownloadUploadFromVcEnabled()
            : Boolean.TRUE.toString().equalsIgnoreCase(alwaysTransferThroughVcCfg);

      if (fileSpec instanceof DatastoreFilePathsSpecEx) {
         // The extended spec can force proxying but can never turn it off.
         alwaysTransferThroughVc = alwaysTransferThroughVc || ((DatastoreFilePathsSpecEx) fileSpec).alwaysTransferThroughVc;
      }

      if (alwaysTransferThroughVc) {
         addProxyEndpoints(datastore, fileSpec, endpoints);
         _logger.info(formatDebugInfo(alwaysTransferThroughVc, endpoints));
         return endpoints.toArray(new FileTransferEndpoint[0]);
      }

      PropertyValue[] propertyValues = QueryUtil.getProperties(_dataService, datastore,
              new String[] {NAME, HOST_MOUNT_PROPERTY});
      Datastore.HostMount[] hostMounts = null;
      String datastoreName = null;
      for (PropertyValue propertyValue : propertyValues) {
         if (NAME.equals(propertyValue.propertyName)) {
            datastoreName = (String) propertyValue.value;
         } else if (HOST_MOUNT_PROPERTY.equals(propertyValue.propertyName)) {
            hostMounts = (Datastore.HostMount[]) propertyValue.value;
         }
      }
      // Returns null, not an empty array, when the datastore has no host mounts or no name.
      if (ArrayUtils.isEmpty(hostMounts) || datastoreName == null) {
         return null;
      }

      HostData hostData = getAccessibleConnectedHostData(hostMounts);
      // Falls back to URLs through the VC when no mounted host is accessible, connected, at
      // version 6.5 or later and granted the privilege.
      if (hostData == null) {
         addProxyEndpoints(datastore, fileSpec, endpoints);
      } else {
         addEndpoints(datastore, fileSpec, hostData, datastoreName, endpoints);
      }

      _logger.info(formatDebugInfo(alwaysTransferThroughVc, endpoints));
      return endpoints.toArray(new FileTransferEndpoint[0]);
   }

   private void addProxyEndpoints(ManagedObjectReference datastore,
                                  DatastoreFilePathsSpec fileSpec, List<FileTransferEndpoint> endpoints) throws Exception {
      String[] proxyUrls = getFilesUrls(datastore, fileSpec);
      if (proxyUrls == null) {
         return;
      }

      for (String proxyUrl : proxyUrls) {
         String ticket = null;
         // A ticket is attached only when the VC returns one of type VcServiceTicket; any other
         // type, or a failed request, leaves the endpoint without a ticket.
         SessionManager.GenericServiceTicket candidateVcTicket = requestTicket(proxyUrl, datastore.getServerGuid());
         if (candidateVcTicket != null && SessionManager.GenericServiceTicket.TicketType.VcServiceTicket.toString().equals(candidateVcTicket.getTicketType())) {
             ticket = candidateVcTicket.getId();
         }
         endpoints.add(new FileTransferEndpoint(proxyUrl, ticket));
      }
   }

   private void addEndpoints(ManagedObjectReference datastore, DatastoreFilePathsSpec fileSpec,
                             HostData hostData, String datastoreName, List<FileTransferEndpoint> endpoints)
                                      throws URISyntaxException, UnsupportedEncodingException {
      String hostName = hostData.getName();
      // Example: an IPv6 host name "fe80::1" becomes "[fe80::1]" so that it can sit in the URL
      // authority.
      if (InetAddressUtils.isIPv6Address(hostName)) {
         hostName = String.format(IPV6_HOSTNAME_FORMAT, hostName);
      }

      // Only hosts from 6.5.0 up to, but not including, 6.6.0 get double-encoded parameters
      // without enc=std.
      boolean isHost65 = hostData.is65();

      for (String datastorePath : fileSpec.datastorePaths) {
         String filePath = getFilePath(datastorePath);
         // Direct URLs use https on the host with the single-element datacenter path instead of
         // the inventory path used for VC URLs.
         String fileUrl = createFileUrl(ESX_ENDPOINT_PROTOCOL + hostName, ESX_DATACENTER_NAME,
               datastoreName, filePath, isHost65, fileSpec.isStreamFormat);
         if (fileUrl != null) {
            SessionManager.GenericServiceTicket ticket = requestTicket(fileUrl, datastore.getServerGuid());
            // Unlike the VC route, any returned ticket is used here whatever its type.
            endpoints.add(new FileTransferEndpoint(fileUrl, (ticket != null) ? ticket.getId() : null));
         }
      }
   }

   private SessionManager.GenericServiceTicket requestTicket(String remoteURL, String serverUuid) {
      try {
         // Requests a generic service ticket for the given URL from the VC identified by
         // serverUuid; any failure is logged and yields null.
         SessionManager.GenericServiceTicket ticket = VcServiceUtil.acquireGenericServiceTicket(null, remoteURL, serverUuid);
         return ticket;
      } catch (Exception e) {
         _logger.error("Not able to acquire generic service ticket for the purpose of file transfer", e);
         return null;
      }
   }

   private HostData getAccessibleConnectedHostData(Datastore.HostMount[] hostMounts) throws Exception {
      ManagedObjectReference[] accessibleHosts = getAccessibleHosts(hostMounts);
      // An empty accessible list, or none at all, ends with null so the caller falls back to the
      // VC route.
      if (ArrayUtils.isEmpty(accessibleHosts)) {
         return null;
      }

      return getConnectedHostData(accessibleHosts);
   }

   private ManagedObjectReference[] getAccessibleHosts(Datastore.HostMount[] hostMounts) throws Exception {
      List<ManagedObjectReference> result = new ArrayList<>();
      for (Datastore.HostMount hostMount : hostMounts) {
         // Only mounts whose mount info is marked accessible add their host reference.
         if (hostMount.getMountInfo().accessible) {
            result.add(hostMount.key);
         }
      }

      return result.toArray(new ManagedObjectReference[result.size()]);
   }

   private HostData getConnectedHostData(ManagedObjectReference[] hosts) throws Exception {
      String[] propertyNames = {
              NAME,
              HOST_VERSION_PROPERTY,
              HOST_CONNECTION_STATE_PROPERTY,
              "grantedPrivileges"
      };
      // One query reads name, version, connection state and granted privileges for all candidate
      // hosts.
      PropertyValue[] propertyValues = QueryUtil.getProperties(_dataService, hosts, propertyNames);

      Map<ManagedObjectReference, Map<String, Object>> propertiesByHost = new HashMap<>();
      for (PropertyValue propertyValue : propertyValues) {
         // Values come back flat, so they are grouped by the host they belong to before each host
         // is checked.
         ManagedObjectReference host = (ManagedObjectReference) propertyValue.resourceObject;
         Map<String, Object> properties = propertiesByHost.get(host);
         if (properties == null) {
            properties = new HashMap<>();
            propertiesByHost.put(host, properties);
         }
         properties.put(propertyValue.propertyName, propertyValue.value);
      }

      // HashMap iteration order is unspecified, so when several hosts qualify, any one of them may
      // be chosen.
      for (ManagedObjectReference host : propertiesByHost.keySet()) {
         Map<String, Object> properties = propertiesByHost.get(host);
         String hostVersion = (String) properties.get(HOST_VERSION_PROPERTY);
         HostSystem.ConnectionState hostConnectionState = (HostSystem.ConnectionState) properties.get(HOST_CONNECTION_STATE_PROPERTY);
         // A host qualifies only when it is connected, at version 6.5.0 or later, and holds
         // Host.Config.SystemManagement.
         if (isConnected(hostConnectionState) && isDirectTransferSupported(hostVersion)
                 && hasHostConfigManagementPrivilege((String[]) properties.get("grantedPrivileges"))) {
            return new HostData((String) properties.get(NAME), hostVersion);
         }
      }

      return null;
   }

   private boolean hasHostConfigManagementPrivilege(String[] grantedPrivileges) {
      // Checks the single required privilege against the host's granted privileges.
      return AuthorizationUtil.isPrivilegeGranted(
              new String[] {HOST_CONFIG_SYSTEM_MANAGEMENT_PRIV},
              grantedPrivileges);
   }

   private boolean isConnected(HostSystem.ConnectionState hostConnectionState) {
      return hostConnectionState == HostSystem.ConnectionState.connected;
   }

   private boolean isDirectTransferSupported(String esxVersion) {
      // Example: "6.5.0" and "6.7.0" qualify, "6.0.0" does not.
      return new Version(esxVersion).compareTo(VERSION_65) >= 0;
   }

   private String getServiceUrl(String vcServiceGuid) {
      // The VC service is looked up by GUID on the current session.
      String vcServiceURL = VimSessionUtil.getService(vcServiceGuid).getServiceUrl();
      return vcServiceURL;
   }

   private List<String> getInventoryPath(ManagedObjectReference entity) throws Exception {
      List<String> result = new LinkedList<>();
      // Walks parent links up to, but not including, the root folder, putting each name at the
      // front; example: a datacenter "DC" inside folder "F" gives ["F", "DC"], and a null entity
      // gives an empty list.
      while (entity != null && !ManagedObjectUtil.isRootFolder(entity)) {
         PropertyValue[] propertyValues = QueryUtil.getProperties(_dataService, entity, new String[]{NAME, PARENT});
         String name = null;
         ManagedObjectReference parent = null;
         for (PropertyValue value : propertyValues) {
            if (NAME.equals(value.propertyName) && value.value != null) {
               name = value.value.toString();
            } else if (PARENT.equals(value.propertyName) && value.value instanceof ManagedObjectReference) {
               parent = (ManagedObjectReference) value.value;
            }
         }
         result.add(0, name);
         entity = parent;
      }
      return result;
   }

   private String getDatastoreName(ManagedObjectReference datastore) throws Exception {
      String datastoreName = (String) QueryUtil.getProperty(_dataService, datastore,
            NAME);
      return datastoreName;
   }

   private static String getFilePath(String datastorePath) {
      String filePath = null;
      Matcher matcher = DATASTORE_PATH_PATTERN.matcher(datastorePath);
      // The whole string must match; the captured file path is trimmed, and a mismatch is logged
      // and yields null.
      if (matcher.matches()) {
         filePath = matcher.group(FILE_PATH_GROUP).trim();
      } else {
         _logger.error(String.format("Datastore path: '%s' doesn't match pattern '%s'!",
               datastorePath, DATASTORE_PATH_PATTERN.pattern()));
      }
      return filePath;
   }

   private static String createFileUrl(String vcServiceUrl, List<String> datacenterPath,
                                        String datastoreName, String filePath, boolean encodeTwice, boolean isStreamFormat)
                                              throws URISyntaxException, UnsupportedEncodingException {
      // Any null input gives null, which every caller treats as "skip this file".
      if (vcServiceUrl == null || datastoreName == null || datacenterPath == null || filePath == null) {
         return null;
      }

      URIBuilder uriBuilder = new URIBuilder(vcServiceUrl);
      // The file path becomes the URL path after /folder/, and the datastore and datacenter are
      // passed as query parameters.
      uriBuilder.setPath(FOLDER_ENDPOINT.concat(filePath));

      StringBuilder dcEncodedPath = new StringBuilder();
      // Each datacenter path name is pre-encoded and joined with "/", or with "%2f" when encoding
      // twice; example: ["F", "DC"] gives "F/DC" or "F%2fDC".
      for (String dcPathPart : datacenterPath) {
         String currentPathEncoded = preEncodeVcEsxEndpointParams(dcPathPart, encodeTwice);
         if (dcEncodedPath.length() > 0) {
            dcEncodedPath.append(encodeTwice ? PATH_SEPARATOR_ENCODED : PATH_SEPARATOR);
         }

         dcEncodedPath.append(currentPathEncoded);
      }

      uriBuilder.setParameter(DC_PATH_PARAM, dcEncodedPath.toString());
      uriBuilder.setParameter(DS_NAME_PARAM, preEncodeVcEsxEndpointParams(datastoreName, encodeTwice));
      // Example: "vm/disk.vmdk" with stream format requested adds diskFormat=StreamVmdk; any other
      // extension never gets it.
      if (isStreamFormat && filePath.endsWith(".vmdk")) {
         String diskFormatEncoded = preEncodeVcEsxEndpointParams(DISK_FORMAT_STEAM, encodeTwice);
         uriBuilder.setParameter(DISK_FORMAT_PARAM, diskFormatEncoded);
      }

      if (!encodeTwice) {
         // Mark the parameters as encoded only once.
         uriBuilder.setParameter(ENCODING_FORMAT_PARAM, SINGLE_ENCODING_VALUE);
      }

      // "+" in the path part is encoded only after the URI has been built.
      return encodeCharsInPathComponent(uriBuilder.toString());
   }

   private static String preEncodeVcEsxEndpointParams(String value, boolean encodeTwice) throws UnsupportedEncodingException {
      StringBuilder preEncodedValue = new StringBuilder();
      for (int i = 0; i < value.length(); i++) {
         // Escapes "%" first so existing percent signs stay literal, and also escapes slashes and
         // backslashes; example: "a/b%c" becomes "a%2fb%25c", which URLEncoder turns into
         // "a%252fb%2525c" when encoding twice.
         switch (value.charAt(i)) {
            case '%':
               preEncodedValue.append("%25");
               break;
            case '/':
               preEncodedValue.append(PATH_SEPARATOR_ENCODED);
               break;
            case '\\':
               preEncodedValue.append("%5c");
               break;
            default:
               preEncodedValue.append(value.charAt(i));
         }
      }
      return encodeTwice ? URLEncoder.encode(preEncodedValue.toString(), UTF_8) : preEncodedValue.toString();
   }

   /**
    * Holds the name and parsed version of the host chosen for direct transfer.
    */
   private static final class HostData {

      private String name;
      private Version version;


      public HostData(String name, String version) {
         this.name = name;
         this.version = new Version(version);
      }

      public boolean is65() {
         // Example: "6.5.0" is in the 6.5 range, while "6.6.0" and "6.7.0" are not.
         return (version.compareTo(VERSION_65) >= 0) && (version.compareTo(VERSION_66) < 0);
      }

      public String getName() {
         return name;
      }

   }

   private static String encodeCharsInPathComponent(final String uri) throws UnsupportedEncodingException {
      if ((uri == null) || uri.isEmpty()) {
         return uri;
      }

      // Matches everything after /folder/ until the first question mark.
      Matcher matcher = Pattern.compile(FOLDER_ENDPOINT.replaceAll("/", "\\\\/")
              + "(?<"
              + PATH_PART_GROUP_NAME
              + ">.+?)\\?").matcher(uri);

      if (!matcher.find()) {
         return uri;
      }

      String originalPathComponent = matcher.group(PATH_PART_GROUP_NAME);
      if (originalPathComponent == null) {
         return uri;
      }

      // Encode the characters in a copy of the path component, then substitute it into the URI once.
      String pathComponent = originalPathComponent;
      for (String characterToEncode : pathEncodedChars) {
         // Example: a path part "a+b.vmdk" becomes "a%2Bb.vmdk", since URLEncoder encodes "+" as
         // "%2B".
         pathComponent = pathComponent.replaceAll(Pattern.quote(characterToEncode), URLEncoder.encode(characterToEncode, UTF_8));
      }

      return uri.replace(originalPathComponent, pathComponent);
   }

   private static String formatDebugInfo(boolean alwaysTransferThroughVc, final List<FileTransferEndpoint> endpoints) {
      // Logs the chosen mode and the endpoints joined by commas for each transfer request.
      return String.format("Property '%s': '%s'. File transfer endpoints: [%s].", ALWAYS_TRANSFER_THROUGH_VC_CONFIGURATION, alwaysTransferThroughVc, StringUtils.join(endpoints, ','));
   }
}
