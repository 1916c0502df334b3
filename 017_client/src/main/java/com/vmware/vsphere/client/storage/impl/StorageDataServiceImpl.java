/*
 * Looks up storage, datastore, cache, diagnostic, network and firewall objects of a host through a
 * DataService. Reads take one of three paths: getHostProperty reads a host property holding a
 * managed object reference and resolves it to a managed object; the related-object queries follow
 * the host's storageSystem or firewallSystem reference and read a property of that object;
 * getHostNetworkInfo reads a host property directly. The only shared state is the DataService
 * given to the constructor. getHostBusAdapterByKey builds on getHostStorageDeviceInfo when the
 * caller supplies no device info.
 */
package com.vmware.vsphere.client.storage.impl;

import com.vmware.vim.binding.vim.host.CacheConfigurationManager;
import com.vmware.vim.binding.vim.host.DatastoreSystem;
import com.vmware.vim.binding.vim.host.DiagnosticSystem;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.FirewallInfo;
import com.vmware.vim.binding.vim.host.FirewallSystem;
import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vim.host.MultipathStateInfo;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.storage.StorageDataService;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageDataServiceImpl implements StorageDataService {
   /**
    * Set once in the constructor and used by every query; the constructor does not check it for
    * null.
    */
   private DataService _dataService;

   private static final Log _logger = LogFactory
         .getLog(StorageDataServiceImpl.class);

   // Storage System (StorageSystem)
   private static final String HOST_STORAGE_SYSTEM = "storageSystem";
   /**
    * Passed together with HOST_STORAGE_SYSTEM to getPropertyForRelatedObjects as the type of the
    * related object whose properties are read.
    */
   private static final String HOST_STORAGE_SYSTEM_TYPE = "StorageSystem";

   // Storage Device Info (StorageDeviceInfo)
   private static final String HOST_STORAGE_DEVICE_INFO = "storageDeviceInfo";

   // Multipath State Info (MultipathStateInfo)
   private static final String HOST_STORAGE_MULTIPATH_INFO = "multipathStateInfo";

   // Mount Info (FileSystemMountInfo)
   private static final String HOST_STORAGE_MOUNT_INFO = "fileSystemVolumeInfo.mountInfo";

   // Datastore System (DatastoreSystem)
   private static final String HOST_DATASTORE_SYSTEM = "datastoreSystem";

   // Cache Configuration Manager (CacheConfigurationManager)
   private static final String HOST_CACHE_CONFIG_MANAGER = "cacheConfigurationManager";

   // Diagnostic system (DiagnosticSystem)
   private static final String HOST_DIAGNOSTIC_SYSTEM = "diagnosticSystem";

   // Network info (NetworkInfo)
   private static final String HOST_NETWORK_INFO = "config.network";

   // Firewall system (FirewallSystem)
   private static final String HOST_FIREWALL_SYSTEM = "firewallSystem";
   /**
    * Plays the same role as HOST_STORAGE_SYSTEM_TYPE, but for queries that go through
    * HOST_FIREWALL_SYSTEM.
    */
   private static final String HOST_FIREWALL_SYSTEM_TYPE = "FirewallSystem";

   // Firewall info (FirewallInfo)
   private static final String HOST_FIREWALL_INFO = "firewallInfo";

   public StorageDataServiceImpl(DataService dataService) {
      this._dataService = dataService;
   }

   @Override
   public StorageSystem getHostStorageSystem(ManagedObjectReference hostRef)
         throws Exception {
      // The type argument of getHostProperty is inferred from this return type, so a resolved
      // object that is not a StorageSystem raises ClassCastException here rather than returning
      // null.
      return getHostProperty(hostRef, HOST_STORAGE_SYSTEM);
   }

   @Override
   public StorageDeviceInfo getHostStorageDeviceInfo(
         ManagedObjectReference hostRef) throws Exception {
      // Follows the host's storageSystem reference and reads storageDeviceInfo from that object
      // rather than from the host.
      PropertyValue[] result = QueryUtil.getPropertyForRelatedObjects(
            _dataService, hostRef, HOST_STORAGE_SYSTEM,
            HOST_STORAGE_SYSTEM_TYPE, HOST_STORAGE_DEVICE_INFO);
      // Only the first returned value is used. An empty or null result, or a value of another
      // type, yields null instead of an exception.
      if (!ArrayUtil.isNullOrEmpty(result)
            && result[0].value != null
            && result[0].value instanceof StorageDeviceInfo) {
         StorageDeviceInfo deviceInfo = (StorageDeviceInfo) result[0].value;
         return deviceInfo;
      }
      return null;
   }

   @Override
   public MultipathStateInfo getHostMultipathStateInfo(
         ManagedObjectReference hostRef) throws Exception {
      PropertyValue[] result = QueryUtil.getPropertyForRelatedObjects(
            _dataService, hostRef, HOST_STORAGE_SYSTEM,
            HOST_STORAGE_SYSTEM_TYPE, HOST_STORAGE_MULTIPATH_INFO);
      if (!ArrayUtil.isNullOrEmpty(result)
            && result[0].value != null
            && result[0].value instanceof MultipathStateInfo) {
         MultipathStateInfo multipathStateInfo = (MultipathStateInfo) result[0].value;
         return multipathStateInfo;
      }
      return null;
   }

   @Override
   public FileSystemMountInfo[] getHostMountInfo(ManagedObjectReference hostRef)
         throws Exception {
      // The property path is nested, so the value read from the storage system is the mountInfo
      // array inside fileSystemVolumeInfo.
      PropertyValue[] result = QueryUtil.getPropertyForRelatedObjects(
            _dataService, hostRef, HOST_STORAGE_SYSTEM,
            HOST_STORAGE_SYSTEM_TYPE, HOST_STORAGE_MOUNT_INFO);
      if (!ArrayUtil.isNullOrEmpty(result)
            && result[0].value != null
            && result[0].value instanceof FileSystemMountInfo[]) {
         FileSystemMountInfo[] mountInfo = (FileSystemMountInfo[]) result[0].value;
         return mountInfo;
      }
      return null;
   }

   @Override
   public HostBusAdapter getHostBusAdapterByKey(ManagedObjectReference hostRef,
         String adapterKey, StorageDeviceInfo sdi) throws Exception {
      // A null host is rejected with a localized message before any query is made.
      if (hostRef == null) {
         String errorText = StorageUtil.getLocalizedString("error.invalidHost");
         _logger.error("Host is null!");
         throw new IllegalArgumentException(errorText);
      }
      // Callers that already hold the device info can pass it to skip a second query; null
      // triggers a fetch.
      if (sdi == null) {
         sdi = getHostStorageDeviceInfo(hostRef);
      }
      // If the fetched info is still null the loop never runs and the method falls through to
      // return null. Otherwise adapters are scanned in order and the first key match wins. For
      // example, with adapters keyed A, B, B, asking for B returns the second adapter after two
      // comparisons.
      for (int i = 0; sdi != null && i < sdi.hostBusAdapter.length; i++) {
         HostBusAdapter hba = sdi.hostBusAdapter[i];
         if (hba.key.equals(adapterKey)) {
            _logger.debug("Found host bus adapter with key:[" + hba.key + "]");
            return hba;
         }
      }
      // Reached both when no device info exists and when no adapter key matches, so this log line
      // does not tell the two cases apart.
      _logger.error("Could not find host bus adapter with key:[" + adapterKey
            + "]");
      return null;
   }

   @Override
   public DatastoreSystem getHostDatastoreSystem(ManagedObjectReference hostRef)
         throws Exception {
      return getHostProperty(hostRef, HOST_DATASTORE_SYSTEM);
   }

   @Override
   public CacheConfigurationManager getHostCacheConfigurationManager(
         ManagedObjectReference hostRef) throws Exception {
      return (CacheConfigurationManager) getHostProperty(hostRef,
            HOST_CACHE_CONFIG_MANAGER);
   }

   @Override
   public DiagnosticSystem getHostDiagnosticSystem(
         ManagedObjectReference hostRef) throws Exception {
      return getHostProperty(hostRef, HOST_DIAGNOSTIC_SYSTEM);
   }

   @Override
   public NetworkInfo getHostNetworkInfo(ManagedObjectReference hostRef)
         throws Exception {
      // Reads config.network straight from the host with no related-object hop. A value of another
      // type would raise ClassCastException at this cast.
      NetworkInfo networkInfo = (NetworkInfo) QueryUtil.getProperty(
            _dataService, hostRef, HOST_NETWORK_INFO);
      if (networkInfo == null) {
         return null;
      }
      return networkInfo;
   }

   @Override
   public FirewallSystem getHostFirewallSystem(ManagedObjectReference hostRef)
         throws Exception {
      return getHostProperty(hostRef, HOST_FIREWALL_SYSTEM);
   }

   @Override
   public FirewallInfo getHostFirewallInfo(ManagedObjectReference hostRef)
         throws Exception {
      // Follows the host's firewallSystem reference and reads firewallInfo from it, using the same
      // first-value rule as the storage queries.
      PropertyValue[] result = QueryUtil.getPropertyForRelatedObjects(
            _dataService, hostRef, HOST_FIREWALL_SYSTEM,
            HOST_FIREWALL_SYSTEM_TYPE, HOST_FIREWALL_INFO);
      if (!ArrayUtil.isNullOrEmpty(result)
            && result[0].value != null
            && result[0].value instanceof FirewallInfo) {
         FirewallInfo firewallInfo = (FirewallInfo) result[0].value;
         return firewallInfo;
      }
      return null;
   }

   // Resolves the managed object referenced by the given host property.
   private <Type extends ManagedObject> Type getHostProperty(
         ManagedObjectReference objRef, String property) throws Exception {
      // The property value must be a ManagedObjectReference; an unset property comes back as null
      // and is passed on as null.
      ManagedObjectReference result = (ManagedObjectReference) QueryUtil
            .getProperty(_dataService, objRef, property);
      if (result == null) {
         return null;
      }
      // Type is erased, so this cast is unchecked. The real type check happens at the caller's
      // typed return.
      return (Type) ManagedObjectUtil.getManagedObject(result);
   }
}
