/*
 * Builds the datastores and parent storage pods that can be offered as VM storage targets for a
 * host, cluster, vApp or resource pool. getStorageLocatorItemsData resolves the environment
 * browser of the owning compute resource and asks it for a config target for the given host. It
 * keeps only usable datastores, fetches extra properties for all of them in one query binding
 * call, and turns each into an item. Each parent pod is emitted once. The class holds no mutable
 * state beyond the two injected services, so calls do not depend on each other.
 */
package com.vmware.vsphere.client.vm.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.vm.ConfigTarget;
import com.vmware.vim.binding.vim.vm.DatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.vm.model.provisioning.DatastoreQueryBinding;
import com.vmware.vsphere.client.vm.model.provisioning.StorageLocatorDatastoreItem;
import com.vmware.vsphere.client.vm.model.provisioning.StorageLocatorItemsData;
import com.vmware.vsphere.client.vm.model.provisioning.StorageLocatorStoragePodItem;
import com.vmware.vsphere.client.vm.model.provisioning.StoragePodQueryBinding;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class H5VmProvisioningStorageProvider implements PropertyProviderBean {

   private final QueryBindingService _queryBindingService;
   private final QueryExecutor _queryExecutor;
   /**
    * Read on resource pools and vApps to reach the compute resource that owns them.
    */
   private static final String OWNER_PROPERTY = "owner";
   /**
    * Read on hosts, whose parent is the compute resource that holds the environment browser.
    */
   private static final String PARENT_PROPERTY = "parent";
   /**
    * These type strings are matched case-insensitively by formatDatastoreType to pick a localized
    * label.
    */
   private static final String VMFS_TYPE = "VMFS";
   private static final String VVOL_TYPE = "VVOL";
   private static final String NFS41_TYPE = "NFS41";
   private static final String NFS3_TYPE = "NFS";
   private static final String VSAN_TYPE = "vsan";

   public H5VmProvisioningStorageProvider(QueryBindingServiceFactory queryBindingServiceFactory,
                                          QueryExecutor queryExecutor) {
      this._queryBindingService = queryBindingServiceFactory.getQueryBindingService();
      this._queryExecutor = queryExecutor;
   }

   /**
    * Exposed as the storageLocator property for the four listed object types; any other type gets
    * no environment browser and so empty arrays.
    */
   @ModelMetadata(type = { "HostSystem",
         "ClusterComputeResource",
         "VirtualApp",
         "ResourcePool" }, propertyNamespace = "storageLocator", property = "storageLocatorItemsData")
   public StorageLocatorItemsData getStorageLocatorItemsData(ManagedObjectReference moRef, ManagedObjectReference hostRef) throws Exception {
      StorageLocatorItemsData result = new StorageLocatorItemsData();

      // Null when moRef is not one of the handled types or has no owner or parent; the next call
      // then returns an empty map.
      EnvironmentBrowser environmentBrowser =  getEnvironmentBrowser(moRef);

      Map<ManagedObjectReference, DatastoreInfo> datastoreInfos =
            getDatastoreInfoForEnvironmentBrowser(environmentBrowser, hostRef);

      // Empty arrays rather than nulls are returned, so callers can read both fields without null
      // checks.
      if(datastoreInfos.isEmpty()) {
         result.storagePodItems = new StorageLocatorStoragePodItem[0];
         result.datastoreItems = new StorageLocatorDatastoreItem[0];
         // not valid datastores found. No datastore to return.
         return result;
      }

      // One batched fetch for every qualifying datastore ref, so item order follows the order the
      // binding service returns.
      Collection<DatastoreQueryBinding> dsProperties = _queryBindingService.prepare(
            DatastoreQueryBinding.class).fetch(datastoreInfos.keySet());

      List<StorageLocatorDatastoreItem> datastoreItems = new ArrayList<StorageLocatorDatastoreItem>();
      List<StorageLocatorStoragePodItem> storagePodItems = new ArrayList<StorageLocatorStoragePodItem>();

      // keeps tracks of the 'holder' storage pods
      Set<ManagedObjectReference> storagePodRefs = new HashSet<ManagedObjectReference>();

      for(DatastoreQueryBinding datastoreQueryBinding : dsProperties) {
         ManagedObjectReference dsRef = (ManagedObjectReference)datastoreQueryBinding.provider;
         DatastoreInfo dsInfo = datastoreInfos.get(dsRef);

         if(dsInfo == null) {
            // this datastore is not valid for selection and therefore not returned by datastoreInfos.get(dsRef)
            continue;
         }

         StorageLocatorDatastoreItem datastoreItem = newDatastoreItem(dsInfo, datastoreQueryBinding);
         datastoreItems.add(datastoreItem);

         // The set deduplicates pods: three datastores in the same pod give three datastore items
         // but one pod item. Pods appear in the order their first member datastore is seen.
         if(datastoreItem.parentStoragePod != null && !storagePodRefs.contains(datastoreItem.parentStoragePod)) {
            StorageLocatorStoragePodItem podItem = newStoragePodItem(datastoreQueryBinding.parentPod);
            storagePodItems.add(podItem);

            storagePodRefs.add(datastoreItem.parentStoragePod);
         }

      }

      result.datastoreItems = datastoreItems.toArray(new StorageLocatorDatastoreItem[datastoreItems.size()]);
      result.storagePodItems = storagePodItems.toArray(new StorageLocatorStoragePodItem[storagePodItems.size()]);
      return result;
   }

   /**
    * Combines config target data (name, sizes, type, mount support) with the query binding (parent
    * pod, VMFS version) into one item.
    */
   private StorageLocatorDatastoreItem newDatastoreItem(DatastoreInfo dsInfo,
         DatastoreQueryBinding datastoreQueryBinding) {
      StorageLocatorDatastoreItem datastoreItem = new StorageLocatorDatastoreItem();
      datastoreItem.name = dsInfo.datastore.name;
      datastoreItem.storageRef = dsInfo.datastore.datastore;
      datastoreItem.capacity = dsInfo.datastore.capacity;
      datastoreItem.freeSpace = dsInfo.datastore.freeSpace;
      // Provisioned space is used space plus uncommitted space. For example, capacity 1000, free
      // 400 and uncommitted 300 give 600 + 300 = 900, which can exceed capacity when storage is
      // overcommitted.
      datastoreItem.provisionedSpace = dsInfo.datastore.capacity - dsInfo.datastore.freeSpace;
      if(dsInfo.datastore.uncommitted != null) {
         datastoreItem.provisionedSpace += dsInfo.datastore.uncommitted;
      }
      // A null parentPod leaves parentStoragePod null, which skips pod creation in the caller.
      if(datastoreQueryBinding.parentPod != null) {
         datastoreItem.parentStoragePod = (ManagedObjectReference)datastoreQueryBinding.parentPod.provider;
      }

      datastoreItem.type = dsInfo.datastore.type;
      datastoreItem.formattedType =
            formatDatastoreType(dsInfo.datastore.type, datastoreQueryBinding.vmfsMajorVersion);
      // Boolean.TRUE.equals maps a null value to false.
      datastoreItem.multipleHostAccess = Boolean.TRUE.equals(dsInfo.datastore.multipleHostAccess);

      // set default localized message
      datastoreItem.hardwareAcceleration = Util.getLocalizedString("hwAcceleration.unknown"); //$NON-NLS-1$

      // Three outcomes are possible. Supported sets the flag and its message. Unsupported only
      // changes the message. Any other value, including null, keeps the unknown message and leaves
      // the flag at its default.
      if(FileSystemMountInfo.VStorageSupportStatus.vStorageSupported.toString().equals(dsInfo.vStorageSupport)) {
         datastoreItem.vStorageSupported = true;
         datastoreItem.hardwareAcceleration = Util.getLocalizedString("hwAcceleration.supported"); //$NON-NLS-1$
      } else if(FileSystemMountInfo.VStorageSupportStatus.vStorageUnsupported.toString()
            .equals(dsInfo.vStorageSupport)) {
         datastoreItem.hardwareAcceleration = Util.getLocalizedString("hwAcceleration.notSupported"); //$NON-NLS-1$
      }
      datastoreItem.thinProvisioningSupported = dsInfo.capability.isPerFileThinProvisioningSupported();

      return datastoreItem;
   }

   /**
    * Unrecognized types are returned unchanged, and a null type falls through every check and
    * returns null. Example: VMFS with major version 6 uses the versioned key with argument "6".
    */
   private String formatDatastoreType(String dsType, Integer vmfsMajorVersion) {
      if (VMFS_TYPE.equalsIgnoreCase(dsType)) {
         if (vmfsMajorVersion != null) {
            return Util.getLocalizedString("dsType.vmfsWithVersion",
                  vmfsMajorVersion.toString());
         } else {
            return Util.getLocalizedString("dsType.vmfs");
         }
      } else if (NFS3_TYPE.equalsIgnoreCase(dsType)) {
         return Util.getLocalizedString("dsType.nfs3");
      } else if (NFS41_TYPE.equalsIgnoreCase(dsType)) {
         return Util.getLocalizedString("dsType.nfs41");
      } else if (VSAN_TYPE.equalsIgnoreCase(dsType)) {
         return Util.getLocalizedString("dsType.vsan");
      } else if (VVOL_TYPE.equalsIgnoreCase(dsType)) {
         return Util.getLocalizedString("dsType.vvol");
      }
      return dsType;
   }

   /**
    * Unlike datastore items, pod provisioned space is only capacity minus free space, with no
    * uncommitted part.
    */
   private StorageLocatorStoragePodItem newStoragePodItem(
         StoragePodQueryBinding storagePodInfo) {
      StorageLocatorStoragePodItem podItem = new StorageLocatorStoragePodItem();
      podItem.storageRef = (ManagedObjectReference)storagePodInfo.provider;
      podItem.name = storagePodInfo.summary.name;
      podItem.capacity = storagePodInfo.summary.capacity;
      podItem.freeSpace = storagePodInfo.summary.freeSpace;
      podItem.provisionedSpace = storagePodInfo.summary.capacity - storagePodInfo.summary.freeSpace;
      podItem.drsEnabled = Boolean.TRUE.equals(storagePodInfo.drsEnabled);
      return podItem;
   }

   /**
    * Returns a fresh map keyed by datastore ref. Both a null browser and an empty config target
    * yield an empty map, which the caller treats as having nothing to return.
    */
   private Map<ManagedObjectReference, DatastoreInfo> getDatastoreInfoForEnvironmentBrowser(EnvironmentBrowser envBrowser, ManagedObjectReference hostRef) {
      Map<ManagedObjectReference, DatastoreInfo> result = new HashMap<ManagedObjectReference, DatastoreInfo>();
      if (envBrowser == null) {
         return result;
      }

      // The config target lists the datastores visible through this browser for the given host.
      ConfigTarget configTarget = envBrowser.queryConfigTarget(hostRef);

      if (configTarget == null || configTarget.datastore == null || configTarget.datastore.length == 0) {
         return result;
      }

      for(DatastoreInfo dsInfo : configTarget.datastore) {
         // A datastore is kept only if it is mounted read-write, is accessible and is in normal
         // maintenance state; for example, read-only mounts are dropped. A repeated ref would keep
         // its last entry.
         if(MountInfo.AccessMode.readWrite.toString().equals(dsInfo.mode) &&
               dsInfo.datastore.accessible &&
               Datastore.Summary.MaintenanceModeState.normal.toString().equals(dsInfo.datastore.maintenanceMode)) {
            result.put(dsInfo.datastore.datastore, dsInfo);
         }

      }

      return result;
   }

   /**
    * Maps the object to its compute resource: resource pools and vApps through owner, hosts
    * through parent, and clusters directly. Other types, including plain compute resources, get
    * null.
    */
   private EnvironmentBrowser getEnvironmentBrowser(ManagedObjectReference moRef)
         throws Exception {
      ManagedObjectReference environmentBrowserRef = null;

      if(ManagedObjectUtil.isOfType(moRef, ResourcePool.class) ||
            ManagedObjectUtil.isOfType(moRef, VirtualApp.class)) {
         environmentBrowserRef = getEnvironmentBrowserForComputeResource(
               (ManagedObjectReference) _queryExecutor.getProperty(moRef,
                     OWNER_PROPERTY));
      } else if(ManagedObjectUtil.isOfType(moRef, HostSystem.class)) {
         environmentBrowserRef = getEnvironmentBrowserForComputeResource(
               (ManagedObjectReference) _queryExecutor.getProperty(moRef,
                     PARENT_PROPERTY));
      } else if(ManagedObjectUtil.isOfType(moRef, ClusterComputeResource.class)) {
         environmentBrowserRef = getEnvironmentBrowserForComputeResource(moRef);
      }

      if(environmentBrowserRef == null) {
         return null;
      }

      // The browser ref is turned into a managed object so that queryConfigTarget can be called on
      // it.
      return (EnvironmentBrowser) ManagedObjectUtil
            .getManagedObject(environmentBrowserRef);
   }

   /**
    * A null ref yields null. Otherwise the ref must resolve to a ComputeResource for the cast to
    * succeed.
    */
   private ManagedObjectReference getEnvironmentBrowserForComputeResource(
         ManagedObjectReference computeResourceMor) throws Exception {
      if(computeResourceMor != null) {
         ComputeResource computeResource = (ComputeResource) ManagedObjectUtil
               .getManagedObject(computeResourceMor);

         return computeResource.getEnvironmentBrowser();
      }

      return null;
   }

}
