/*
 * Builds the storage-locator data a client uses to choose where a virtual machine's files can go:
 * datastore and storage pod items with capacity, type and capability fields, plus aggregated
 * cluster data. The migration entry point gets its items from the migration storage locator
 * service. The other entry point resolves an environment browser from the context object, keeps
 * only usable datastores from its config target, fetches datastore and parent-pod properties
 * through the query binding service, builds and aggregates items, and sorts them by name. Both
 * entry points first submit the cluster-data query to the shared thread pool, so it runs alongside
 * the main work, and both fall back to an empty AggregatedClusterData when that query fails.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vim.vm.DatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.h5.vm.EnvironmentBrowserUnavailableException;
import com.vmware.vsphere.client.h5.vm.model.migration.VmMigrationStorageLocatorSpec;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.AggregatedClusterData;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.DatastoreQueryBinding;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.StorageLocatorDatastoreItem;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.StorageLocatorItemsData;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.StorageLocatorStoragePodItem;
import com.vmware.vsphere.client.h5.vm.model.storagelocator.StoragePodQueryBinding;
import com.vmware.vsphere.client.h5.vm.service.AggregatedClusterDataService;
import com.vmware.vsphere.client.h5.vm.service.migration.VmMigrationStorageLocatorService;
import com.vmware.vsphere.client.h5.vm.util.VmStringUtil;
import com.vmware.vsphere.client.util.envbrowser.EnvironmentBrowserUtil;
import com.vmware.vsphere.client.vm.api.model.provisioning.VirtualDiskFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider used to provide compatible storages for migration calculated on the server.
 */
public class VmStorageLocatorPropertyProvider implements PropertyProviderBean {
   private final static Log _logger = LogFactory.getLog(VmStorageLocatorPropertyProvider.class);

   /**
    * Property names read through the query executor: a resource pool or vApp's owner and a host's
    * parent are the compute resources whose environment browser is used.
    */
   private static final String OWNER_PROPERTY = "owner";
   private static final String PARENT_PROPERTY = "parent";

   /**
    * Datastore type strings. formatDatastoreType matches all five ignoring case, while
    * getSupportedFormats matches VVOL_TYPE and VSAN_TYPE exactly and only the two NFS types
    * ignoring case.
    */
   private static final String VMFS_TYPE = "VMFS";
   private static final String VVOL_TYPE = "VVOL";
   private static final String NFS41_TYPE = "NFS41";
   private static final String NFS3_TYPE = "NFS";
   private static final String VSAN_TYPE = "vsan";

   private final QueryBindingService _queryBindingService;
   private final QueryExecutor _queryExecutor;
   private final VmMigrationStorageLocatorService _migrationStorageLocatorService;
   private final AggregatedClusterDataService _aggregatedClusterDataService;
   /**
    * Runs the aggregated cluster data queries that both public methods submit before doing their
    * own work.
    */
   private final ThreadPoolExecutor _threadPoolExecutor;

   public VmStorageLocatorPropertyProvider(QueryBindingServiceFactory queryBindingServiceFactory,
         QueryExecutor queryExecutor,
         VmMigrationStorageLocatorService migrationStorageLocatorService,
         AggregatedClusterDataService aggregatedClusterDataService,
         ThreadPoolExecutor threadPoolExecutor) {
      // The query binding service is obtained once here and reused for every datastore property
      // fetch.
      this._queryBindingService = queryBindingServiceFactory.getQueryBindingService();
      this._queryExecutor = queryExecutor;
      this._migrationStorageLocatorService = migrationStorageLocatorService;
      this._aggregatedClusterDataService = aggregatedClusterDataService;
      this._threadPoolExecutor = threadPoolExecutor;
   }

   /**
    * Returns a {@link StorageLocatorItemsData}
    *
    * @param vmRef
    */
   @ModelMetadata(type = "VirtualMachine", propertyNamespace = "storageLocator",
         property = "migrationStorageLocatorItemsData")
   public StorageLocatorItemsData getMigrationStorageLocatorItemsData(ManagedObjectReference vmRef,
         VmMigrationStorageLocatorSpec spec) {
      // A single target resource takes precedence over the list of VMs as the context for the
      // cluster query. For example, a spec with both set queries only the resource.
      ManagedObjectReference[] contextObjects = (spec.resource != null) ?
            new ManagedObjectReference[] { spec.resource } : spec.vms;
      // Submitted before the synchronous locator call so that the two computations overlap.
      Future<AggregatedClusterData> clusterDataQuery = submitClusterDataQuery(contextObjects);

      StorageLocatorItemsData storageLocatorItemsData =
            _migrationStorageLocatorService.getStorageLocatorData(spec);

      try {
         // Blocks until the background query ends. If it returns null, the field access on the
         // next line throws and the catch below substitutes empty data.
         storageLocatorItemsData.aggregatedClusterData = clusterDataQuery.get();

         if (storageLocatorItemsData.aggregatedClusterData.commonParentCluster != null) {
            // Use the common parent cluster as compute resource
            storageLocatorItemsData.computeResource =
                  storageLocatorItemsData.aggregatedClusterData.commonParentCluster;
         }
      } catch (Exception e) {
         // The interrupt flag is restored so callers further up can still see that the thread was
         // interrupted.
         if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
         }
         _logger.warn("Cannot compute aggregated cluster data.", e);
         // Callers get an empty AggregatedClusterData object instead of a null field.
         storageLocatorItemsData.aggregatedClusterData = new AggregatedClusterData();
      }

      return storageLocatorItemsData;
   }

   /**
    * Returns a {@link StorageLocatorItemsData}
    *
    * @param moRef
    * @param hostRef
    * @throws EnvironmentBrowserUnavailableException
    */
   @ModelMetadata(type = { "HostSystem", "ClusterComputeResource", "VirtualApp", "ResourcePool", "VirtualMachine" },
         propertyNamespace = "storageLocator", property = "storageLocatorItemsData")
   public StorageLocatorItemsData getStorageLocatorItemsData(ManagedObjectReference moRef,
         ManagedObjectReference hostRef)
               throws EnvironmentBrowserUnavailableException {
      StorageLocatorItemsData result = new StorageLocatorItemsData();

      // Started first so the cluster query runs while the environment browser and datastore
      // lookups below proceed.
      Future<AggregatedClusterData> clusterDataQuery =
            submitClusterDataQuery(new ManagedObjectReference[] { moRef });

      // Step 1: Get environment browser
      EnvironmentBrowser environmentBrowser;

      // Any failure while resolving the browser is wrapped in the checked exception. An
      // unsupported object type, or a missing owner or parent, gives a null browser instead, and
      // that leads to the empty result below.
      try {
         environmentBrowser = getEnvironmentBrowser(moRef);
      } catch (Exception e) {
         throw new EnvironmentBrowserUnavailableException(
               String.format("Could not fetch the environment browser of '%s'", moRef.toString()), e);
      }

      // Step 2: Find datastore infos accessible from compute resource
      Map<ManagedObjectReference, DatastoreInfo> datastoreInfos =
            getDatastoreInfoForEnvironmentBrowser(environmentBrowser, hostRef);

      // This early return leaves computeResource and aggregatedClusterData unset and does not wait
      // for the cluster query that was already submitted.
      if (datastoreInfos.isEmpty()) {
         // If there are no datastore, stop calculations
         result.storagePodItems = new StorageLocatorStoragePodItem[0];
         result.datastoreItems = new StorageLocatorDatastoreItem[0];

         return result;
      }

      // Step 3: Find all datastores and corresponding pods and convert them to view items
      Collection<DatastoreQueryBinding> dsProperties =
            _queryBindingService.prepare(DatastoreQueryBinding.class).fetch(datastoreInfos.keySet());

      List<StorageLocatorDatastoreItem> datastoreItems = new ArrayList<>();
      List<StorageLocatorStoragePodItem> storagePodItems = new ArrayList<>();
      HashMap<ManagedObjectReference, List<ManagedObjectReference>> datastoresByPod = new HashMap<>();
      // The three output collections are filled in place. Items are only created for datastores
      // that also appear in datastoreInfos.
      getDatastoresByPod(
            datastoreInfos,
            dsProperties,
            datastoreItems,
            storagePodItems,
            datastoresByPod);

      // Step 4: Calculate datastore and pod aggregated properties
      populateAggregatedProperties(datastoreItems, storagePodItems, datastoreInfos, datastoresByPod);

      // Step 5: Set data to result
      result.computeResource = hostRef;
      // The lists are copied into arrays so that the sorts below act on the result's own fields.
      result.datastoreItems = datastoreItems.toArray(new StorageLocatorDatastoreItem[datastoreItems.size()]);
      result.storagePodItems = storagePodItems.toArray(new StorageLocatorStoragePodItem[storagePodItems.size()]);

      try {
         // Waits for the cluster query, which has been running in parallel with the datastore work
         // above.
         result.aggregatedClusterData = clusterDataQuery.get();
      } catch (Exception e) {
         // As in the migration path, this failure is logged before falling back to empty data.
         _logger.warn("Cannot compute aggregated cluster data.", e);
         result.aggregatedClusterData = new AggregatedClusterData();
      }

      // Step 6: Sort the resulting arrays
      Arrays.sort(result.datastoreItems, new Comparator<StorageLocatorDatastoreItem>(){
         @Override
         public int compare(StorageLocatorDatastoreItem o1, StorageLocatorDatastoreItem o2) {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
            // letters have lower code points.
            return o1.name.compareTo(o2.name);
         }
      });

      Arrays.sort(result.storagePodItems, new Comparator<StorageLocatorStoragePodItem>(){
         @Override
         public int compare(StorageLocatorStoragePodItem o1, StorageLocatorStoragePodItem o2) {
            return o1.name.compareTo(o2.name);
         }
      });

      return result;
   }

   /**
    * Walks the fetched datastore properties, builds one datastore item for each datastore also
    * found in datastoreInfos, and groups the datastore refs by parent pod. A pod item is created
    * the first time one of its datastores appears, so pod items follow the order of first
    * appearance and no pod item is ever duplicated.
    */
   private void getDatastoresByPod(Map<ManagedObjectReference, DatastoreInfo> datastoreInfos,
         Collection<DatastoreQueryBinding> dsProperties,
         List<StorageLocatorDatastoreItem> datastoreItems,
         List<StorageLocatorStoragePodItem> storagePodItems,
         HashMap<ManagedObjectReference, List<ManagedObjectReference>> datastoresByPod
         ) {
      for (DatastoreQueryBinding datastoreQueryBinding : dsProperties) {
         // The binding's provider is the datastore reference, which is the same key used in
         // datastoreInfos.
         ManagedObjectReference dsRef = (ManagedObjectReference) datastoreQueryBinding.provider;
         DatastoreInfo dsInfo = datastoreInfos.get(dsRef);
         // Properties for a datastore that did not pass the accessibility and applicability
         // filters are skipped.
         if (dsInfo == null) {
            continue;
         }
         StorageLocatorDatastoreItem datastoreItem = newDatastoreItem(dsInfo, datastoreQueryBinding);
         datastoreItems.add(datastoreItem);

         // Prepare pod structure
         if (datastoreItem.parentStoragePod != null) {
            // The map key doubles as the record of which pods already have an item.
            if (!datastoresByPod.containsKey(datastoreItem.parentStoragePod)) {
               // Create pod item
               StorageLocatorStoragePodItem podItem = newStoragePodItem(datastoreQueryBinding.parentPod);
               storagePodItems.add(podItem);
               datastoresByPod.put(datastoreItem.parentStoragePod, new ArrayList<ManagedObjectReference>());
            }

            // datastoresByPod later feeds the per-pod aggregation in populateAggregatedProperties.
            datastoresByPod.get(datastoreItem.parentStoragePod).add(datastoreItem.storageRef);
         }
      }
   }

   /**
    * Copies name, reference and space values from the config target's datastore info, and takes
    * pod, version, privilege and alias data from the query binding.
    */
   private StorageLocatorDatastoreItem newDatastoreItem(DatastoreInfo dsInfo,
         DatastoreQueryBinding datastoreQueryBinding) {
      StorageLocatorDatastoreItem datastoreItem = new StorageLocatorDatastoreItem();
      datastoreItem.name = dsInfo.datastore.name;
      datastoreItem.storageRef = dsInfo.datastore.datastore;
      datastoreItem.capacity = dsInfo.datastore.capacity;
      datastoreItem.freeSpace = dsInfo.datastore.freeSpace;

      // Provisioned space is used space plus uncommitted space. For example, capacity 100, free 40
      // and uncommitted 30 give 100 - 40 + 30 = 90. A null uncommitted value counts as zero.
      datastoreItem.provisionedSpace = dsInfo.datastore.capacity - dsInfo.datastore.freeSpace;
      if (dsInfo.datastore.uncommitted != null) {
         datastoreItem.provisionedSpace += dsInfo.datastore.uncommitted;
      }

      if (datastoreQueryBinding.parentPod != null) {
         // The pod reference set here is what getDatastoresByPod uses to group datastores.
         datastoreItem.parentStoragePod = (ManagedObjectReference) datastoreQueryBinding.parentPod.provider;
      }
      datastoreItem.type = dsInfo.datastore.type;
      datastoreItem.formattedType = formatDatastoreType(dsInfo.datastore.type,
            datastoreQueryBinding.vmfsMajorVersion);

      // Step 1: Check for VStorage-supported flag
      if (FileSystemMountInfo.VStorageSupportStatus.vStorageSupported.toString().equals(dsInfo.vStorageSupport)) {
         // This is only ever set to true. An unsupported or unknown status leaves the item's
         // default value.
         datastoreItem.vStorageSupported = true;
      }

      // Step 2: Check for allocate space privilege
      if (datastoreQueryBinding.grantedPrivileges != null) {
         // The flag is only computed when privileges were returned. Otherwise it keeps the item's
         // default.
         datastoreItem.hasAllocateSpacePrivilege = AuthorizationUtil.isPrivilegeGranted(
               new String[] { "Datastore.AllocateSpace" },
               datastoreQueryBinding.grantedPrivileges);
      }

      // Step 3: Check if datastore is alias
      datastoreItem.isLogicalDatastore = (datastoreQueryBinding.aliasOf != null) &&
            (datastoreQueryBinding.containerId != null) &&
            !datastoreQueryBinding.aliasOf.equals(datastoreQueryBinding.containerId);

      return datastoreItem;
   }

   /**
    * Maps a datastore type, ignoring case, to a localized label. VMFS includes the major version
    * when one is known. For example, "vmfs" with version 6 passes "6" to the
    * dsType.vmfsWithVersion string. Any other type, including null, is returned unchanged.
    */
   private String formatDatastoreType(String dsType, Integer vmfsMajorVersion) {
      String formattedDatastoreType = null;

      if (VMFS_TYPE.equalsIgnoreCase(dsType)) {
         if (vmfsMajorVersion != null) {
            formattedDatastoreType = VmStringUtil.getString("dsType.vmfsWithVersion", vmfsMajorVersion.toString());
         } else {
            formattedDatastoreType = VmStringUtil.getString("dsType.vmfs");
         }
      } else if (NFS3_TYPE.equalsIgnoreCase(dsType)) {
         formattedDatastoreType = VmStringUtil.getString("dsType.nfs3");
      } else if (NFS41_TYPE.equalsIgnoreCase(dsType)) {
         formattedDatastoreType = VmStringUtil.getString("dsType.nfs41");
      } else if (VSAN_TYPE.equalsIgnoreCase(dsType)) {
         formattedDatastoreType = VmStringUtil.getString("dsType.vsan");
      } else if (VVOL_TYPE.equalsIgnoreCase(dsType)) {
         formattedDatastoreType = VmStringUtil.getString("dsType.vvol");
      } else {
         formattedDatastoreType = dsType;
      }

      return formattedDatastoreType;
   }

   /**
    * Builds a pod item from the pod's summary. Unlike datastore items, provisioned space here is
    * only capacity minus free space, with no uncommitted part.
    */
   private StorageLocatorStoragePodItem newStoragePodItem(StoragePodQueryBinding storagePodInfo) {
      StorageLocatorStoragePodItem podItem = new StorageLocatorStoragePodItem();
      podItem.storageRef = (ManagedObjectReference) storagePodInfo.provider;
      podItem.name = storagePodInfo.summary.name;
      podItem.capacity = storagePodInfo.summary.capacity;
      podItem.freeSpace = storagePodInfo.summary.freeSpace;
      podItem.provisionedSpace = storagePodInfo.summary.capacity - storagePodInfo.summary.freeSpace;
      // A null DRS flag counts as disabled.
      podItem.drsEnabled = Boolean.TRUE.equals(storagePodInfo.drsEnabled);
      return podItem;
   }

   /**
    * Returns the datastores the environment browser reports as both accessible and applicable,
    * keyed by datastore reference. It returns an empty map when there is no browser, no config
    * target or no datastore.
    */
   private Map<ManagedObjectReference, DatastoreInfo> getDatastoreInfoForEnvironmentBrowser(
         EnvironmentBrowser envBrowser,
         ManagedObjectReference hostRef) {

      Map<ManagedObjectReference, DatastoreInfo> result = new HashMap<>();

      if (envBrowser == null) {
         return result;
      }

      EnvironmentBrowser.ConfigTargetQuerySpec configTargetQuerySpec =
            new EnvironmentBrowser.ConfigTargetQuerySpec();
      // Only datastore information is requested; devices, disks and networks are excluded to keep
      // the config target small.
      configTargetQuerySpec.includeDatastores = true;
      configTargetQuerySpec.includeDevices = false;
      configTargetQuerySpec.includeDisks = false;
      configTargetQuerySpec.includeNetworks = false;
      configTargetQuerySpec.vmSpecific = false;

      // The host reference passed in by the caller is handed to the query together with the
      // browser.
      ConfigTarget configTarget = EnvironmentBrowserUtil.queryConfigTarget(
            envBrowser,
            hostRef,
            configTargetQuerySpec);

      if (configTarget == null ||
            configTarget.datastore == null || configTarget.datastore.length == 0) {
         return result;
      }

      // Each entry is keyed by its datastore reference, so a repeated datastore keeps the later
      // entry.
      for (DatastoreInfo dsInfo : configTarget.datastore) {
         if (isDatastoreAccessible(dsInfo) && isDatastoreApplicable(dsInfo)) {
            result.put(dsInfo.datastore.datastore, dsInfo);
         }
      }
      return result;
   }

   /**
    * All three conditions must hold: read-write mount mode, the accessible flag, and a maintenance
    * state of normal. A datastore entering maintenance, for example, is excluded.
    */
   private boolean isDatastoreAccessible(DatastoreInfo dsInfo) {
      return MountInfo.AccessMode.readWrite.toString().equals(dsInfo.mode) &&
            dsInfo.datastore.accessible &&
            Datastore.Summary.MaintenanceModeState.normal.toString().equals(dsInfo.datastore.maintenanceMode);
   }

   /**
    * vSAN direct datastores are excluded. Missing datastore info counts as applicable here.
    */
   private boolean isDatastoreApplicable(DatastoreInfo dsInfo) {
      if (dsInfo != null &&  dsInfo.getDatastore() != null) {
         return !H5StorageUtil.isVsanDirectDatastore(dsInfo.getDatastore());
      }

      return true;
   }

   /**
    * Returns the environment browser from a given {@link ManagedObjectReference}.
    * Accepts {@link VirtualMachine}, {@link VirtualApp}, {@link ResourcePool},
    * {@link HostSystem} or {@link ClusterComputeResource} moRef
    *
    * @param moRef
    * @throws Exception
    */
   private EnvironmentBrowser getEnvironmentBrowser(ManagedObjectReference moRef)
         throws Exception {
      // Stays null for any type not handled below, which makes the method return null instead of
      // throwing.
      ManagedObjectReference environmentBrowserRef = null;

      // Virtual machine case
      if (ManagedObjectUtil.isOfType(moRef, VirtualMachine.class)) {
         environmentBrowserRef = getEnvironmentBrowserForVm(moRef);
      }
      // VApp or resource pool case
      else if (ManagedObjectUtil.isOfType(moRef, ResourcePool.class)
            || ManagedObjectUtil.isOfType(moRef, VirtualApp.class)) {
         ManagedObjectReference owner =
               (ManagedObjectReference) _queryExecutor.getProperty(moRef, OWNER_PROPERTY);
         // A resource pool or vApp uses the environment browser of its owning compute resource.
         environmentBrowserRef = getEnvironmentBrowserForComputeResource(owner);
      }
      // Host case
      else if (ManagedObjectUtil.isOfType(moRef, HostSystem.class)) {
         ManagedObjectReference hostParent =
               (ManagedObjectReference) _queryExecutor.getProperty(moRef, PARENT_PROPERTY);
         // A host uses its parent's environment browser and is cast to a compute resource inside
         // getEnvironmentBrowserForComputeResource.
         environmentBrowserRef = getEnvironmentBrowserForComputeResource(hostParent);
      }
      // Cluster case
      else if (ManagedObjectUtil.isOfType(moRef, ClusterComputeResource.class)) {
         environmentBrowserRef = getEnvironmentBrowserForComputeResource(moRef);
      }

      if (environmentBrowserRef == null) {
         return null;
      }

      // The reference is turned into a managed object stub, which the config target query needs.
      EnvironmentBrowser environmentBrowser =
            (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(environmentBrowserRef);
      return environmentBrowser;
   }

   /**
    * A null reference gives a null browser reference. Otherwise the object is loaded as a
    * ComputeResource, which covers both clusters and standalone hosts' parents.
    */
   private ManagedObjectReference getEnvironmentBrowserForComputeResource(
         ManagedObjectReference computeResourceMor) throws Exception {
      if (computeResourceMor != null) {
         ComputeResource computeResource =
               (ComputeResource) ManagedObjectUtil.getManagedObject(computeResourceMor);
         return computeResource.getEnvironmentBrowser();
      }
      return null;
   }

   /**
    * Same pattern as for compute resources, but reads the VM's own environment browser.
    */
   private ManagedObjectReference getEnvironmentBrowserForVm(
         ManagedObjectReference vmMor)
               throws Exception {
      if (vmMor != null) {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmMor);
         return vm.getEnvironmentBrowser();
      }
      return null;
   }

   /**
    * Populate the datastore and storage pod lists with aggregated properties.
    * This method modifies the supplied items.
    */
   private static void populateAggregatedProperties(
         List<StorageLocatorDatastoreItem> datastoreItems,
         List<StorageLocatorStoragePodItem> storagePodItems,
         Map<ManagedObjectReference, DatastoreInfo> datastoreInfos,
         HashMap<ManagedObjectReference, List<ManagedObjectReference>> datastoresByPod) {
      // Datastore item -> single datastore
      for (StorageLocatorDatastoreItem item : datastoreItems) {
         // Each datastore is wrapped in a one-element list so that the same aggregation helpers
         // serve both single datastores and pods.
         final DatastoreInfo dsInfo = datastoreInfos.get(item.storageRef);
         final List<DatastoreInfo> dsList = Arrays.asList(dsInfo);
         item.diskFormatsAvailable = getSupportedFormats(dsList);
         item.hardwareAcceleration = getHardwareAcceleration(dsList);
         item.multipleHostAccess = getMultipleHostAccess(dsList);
         item.thinProvisioningSupported = getThinProvisioningSupported(dsList);
      }

      // Storage pod item -> multiple datastores
      for (StorageLocatorStoragePodItem item : storagePodItems) {
         final List<DatastoreInfo> dsInfos = new ArrayList<DatastoreInfo>();
         // Every pod item has a map entry, because getDatastoresByPod creates the item and the
         // entry together.
         for (ManagedObjectReference ds : datastoresByPod.get(item.storageRef)) {
            dsInfos.add(datastoreInfos.get(ds));
         }
         item.diskFormatsAvailable = getSupportedFormats(dsInfos);
         item.hardwareAcceleration = getHardwareAcceleration(dsInfos);
         item.multipleHostAccess = getMultipleHostAccess(dsInfos);
         item.thinProvisioningSupported = getThinProvisioningSupported(dsInfos);
         // RDM support is only computed for pod items. Datastore items keep their default value.
         item.isRDMSupported = isRDMSupported(dsInfos);
      }
   }

   /**
    * Takes RDM support from the first datastore in the list only. An empty list gives false.
    */
   private static boolean isRDMSupported(List<DatastoreInfo> dsInfos) {
      if (dsInfos.isEmpty()) {
         return false;
      }

      return dsInfos.get(0).capability.rawDiskMappingsSupported;
   }

   /**
    * True if any datastore allows access from multiple hosts. A null flag counts as false.
    */
   private static boolean getMultipleHostAccess(List<DatastoreInfo> dsInfos) {
      for (DatastoreInfo dsInfo : dsInfos) {
         if (Boolean.TRUE.equals(dsInfo.datastore.multipleHostAccess)) {
            return true;
         }
      }
      return false;
   }

   /**
    * True only if every datastore supports per-file thin provisioning. An empty list gives true.
    */
   private static boolean getThinProvisioningSupported(List<DatastoreInfo> dsInfos) {
      for (DatastoreInfo dsInfo : dsInfos) {
         if (!dsInfo.capability.perFileThinProvisioningSupported) {
            return false;
         }
      }
      return true;
   }

   /**
    * An unknown status outranks unsupported, which outranks supported. For example, statuses
    * {supported, unsupported} give "not supported", and adding one unknown gives "unknown". An
    * empty list gives "supported".
    */
   private static String getHardwareAcceleration(List<DatastoreInfo> dsInfos) {
      boolean hasUnknown = false;
      boolean hasUnsupported = false;

      for (DatastoreInfo dsInfo : dsInfos) {
         if (FileSystemMountInfo.VStorageSupportStatus.vStorageSupported.toString().equals(dsInfo.vStorageSupport)) {
            // supported
         } else if (FileSystemMountInfo.VStorageSupportStatus.vStorageUnsupported.toString().equals(dsInfo.vStorageSupport)) {
            hasUnsupported = true;
         } else {
            hasUnknown = true;
         }
      }
      if (hasUnknown) {
         return VmStringUtil.getString("hwAcceleration.unknown");
      }
      if (hasUnsupported) {
         return VmStringUtil.getString("hwAcceleration.notSupported");
      }
      return VmStringUtil.getString("hwAcceleration.supported");
   }

   /**
    * The formats offered depend on the first datastore's type. For a pod, this assumes its
    * datastores share that type.
    */
   private static List<VirtualDiskFormat> getSupportedFormats(List<DatastoreInfo> dsInfos) {
      final List<VirtualDiskFormat> result = new ArrayList<VirtualDiskFormat>();

      // With no datastores the type is null, so none of the special cases match and all four
      // default formats are returned.
      final String firstDatastoreType = !dsInfos.isEmpty() ?
            dsInfos.get(0).datastore.type : null;

      if (VVOL_TYPE.equals(firstDatastoreType)) {
         result.add(VirtualDiskFormat.thin);
         result.add(VirtualDiskFormat.nativeThick);
         return result;
      }

      if (VSAN_TYPE.equals(firstDatastoreType)) {
         // vSAN disk format is defined by the storage profile
         result.add(VirtualDiskFormat.asDefinedInProfile);
         return result;
      }

      // Thin format should be the only format supported for NFS3, NFS 4.1 datastores without VStorage support
      if (NFS3_TYPE.equalsIgnoreCase(firstDatastoreType) || NFS41_TYPE.equalsIgnoreCase(firstDatastoreType)) {
         // For example, a pod with two NFS datastores, one vStorageSupported and one with an
         // unknown status, has no acceleration, so only thin is offered.
         boolean acceleration = hasAcceleration(dsInfos);
         if (!acceleration) {
            result.add(VirtualDiskFormat.thin);
            return result;
         }
      }

      // This default list applies to VMFS, to unknown types and to NFS with acceleration on every
      // datastore.
      result.add(VirtualDiskFormat.sameAsSource);
      result.add(VirtualDiskFormat.flat);
      result.add(VirtualDiskFormat.thick);
      result.add(VirtualDiskFormat.thin);
      return result;
   }

   /**
    * True only when every datastore reports vStorageSupported. Unlike getHardwareAcceleration, an
    * empty or null list gives false.
    */
   private static boolean hasAcceleration(final List<DatastoreInfo> dsInfos) {
      if (dsInfos == null || dsInfos.isEmpty()) {
         return false;
      }

      for (DatastoreInfo dsInfo : dsInfos) {
         if (!FileSystemMountInfo.VStorageSupportStatus.vStorageSupported.toString().equals(dsInfo.vStorageSupport)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Queues the cluster data query on the shared pool and returns its future. Callers must call
    * get on it to receive the result or the failure.
    */
   private Future<AggregatedClusterData> submitClusterDataQuery(
         final ManagedObjectReference[] contextObjects) {
      // The request is captured on the calling thread because the pool thread runs outside this
      // request.
      final HttpServletRequest httpRequest = SessionUtil.getHttpRequest();
      return _threadPoolExecutor.submit(new Callable<AggregatedClusterData>() {
         @Override
         public AggregatedClusterData call() throws Exception {
            // The captured request is installed on the worker thread before the query, so
            // session-bound calls made by the service see the caller's session.
            SessionUtil.setHttpRequest(httpRequest);

            return VmStorageLocatorPropertyProvider.this._aggregatedClusterDataService
                  .queryAggregatedClusterData(contextObjects);
         }
      });
   }

}
