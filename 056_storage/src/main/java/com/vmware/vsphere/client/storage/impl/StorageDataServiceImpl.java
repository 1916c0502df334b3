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
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.storage.i18n.I18nUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.storage.StorageDataService;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads host storage, network and firewall related properties and managed objects through the data
 * service. Methods return null when the property is absent instead of throwing.
 */
public class StorageDataServiceImpl implements StorageDataService {
   private DataService _dataService = null;

   private static final Log _logger =
         LogFactory.getLog(StorageDataServiceImpl.class);

   // Host storage system properties
   /**
    * Property for Host's StorageSystem.
    */
   private static final String HOST_STORAGE_SYSTEM = "storageSystem";
   /**
    * Property for Host's StorageSystem type.
    */
   private static final String HOST_STORAGE_SYSTEM_TYPE = "StorageSystem";
   /**
    * Property for Host's StorageDeviceInfo.
    */
   private static final String HOST_STORAGE_DEVICE_INFO = "storageDeviceInfo";
   /**
    * Property for Host's MultipathStateInfo.
    */
   private static final String HOST_STORAGE_MULTIPATH_INFO =
         "multipathStateInfo";
   /**
    * Property for Host's MountInfo.
    */
   private static final String HOST_STORAGE_MOUNT_INFO =
         "fileSystemVolumeInfo.mountInfo";
   /**
    * Property for Host's DatastoreSystem.
    */
   private static final String HOST_DATASTORE_SYSTEM = "datastoreSystem";
   /**
    * Property for Host's CacheConfigurationManager.
    */
   private static final String HOST_CACHE_CONFIG_MANAGER =
         "cacheConfigurationManager";

   /**
    * Property for Host's DiagnosticSystem.
    */
   private static final String HOST_DIAGNOSTIC_SYSTEM = "diagnosticSystem";

   /**
    * Property for Host's Network.
    */
   private static final String HOST_NETWORK_INFO = "config.network";

   /**
    * Property for Host's FirewallSystem.
    */
   private static final String HOST_FIREWALL_SYSTEM = "firewallSystem";

   /**
    * Property for Host's FirewallSystem type.
    */
   private static final String HOST_FIREWALL_SYSTEM_TYPE = "FirewallSystem";

   /**
    * Property for Host's FirewallInfo.
    */
   private static final String HOST_FIREWALL_INFO = "firewallInfo";

   /**
    * Constructor.
    * 
    * @param dataService
    *           Data Service
    */
   public StorageDataServiceImpl(final DataService dataService) {
      _dataService = dataService;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public StorageSystem getHostStorageSystem(
         final ManagedObjectReference hostRef)
         throws Exception {
      // storageSystem holds a reference, so it is resolved into the StorageSystem managed object.
      return getHostProperty(hostRef, HOST_STORAGE_SYSTEM);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public StorageDeviceInfo getHostStorageDeviceInfo(
         final ManagedObjectReference hostRef)
         throws Exception {

      /*
       * Execute the query against the data service and retrieve the corresponding items along with the StorageDeviceInfo property value.
       */
      final PropertyValue[] result =
            QueryUtil.getPropertyForRelatedObjects(_dataService, hostRef,
                  HOST_STORAGE_SYSTEM, HOST_STORAGE_SYSTEM_TYPE,
                  HOST_STORAGE_DEVICE_INFO);
      // Only the first related object's value is used. A value of any other type is treated like a
      // missing value and gives null, not a cast failure.
      if (!ArrayUtils.isEmpty(result) && (result[0].value != null)
            && (result[0].value instanceof StorageDeviceInfo)) {
         // The host's StorageDeviceInfo is not null and is of expected type
         final StorageDeviceInfo deviceInfo =
               (StorageDeviceInfo) result[0].value;
         return deviceInfo;
      } else {
         // For some reason the host's StorageDeviceInfo is null
         return null;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public MultipathStateInfo getHostMultipathStateInfo(
         final ManagedObjectReference hostRef)
         throws Exception {

      /*
       * Execute the query against the data service and retrieve the corresponding items along with the MultipathStateInfo property value.
       */
      final PropertyValue[] result =
            QueryUtil.getPropertyForRelatedObjects(_dataService, hostRef,
                  HOST_STORAGE_SYSTEM, HOST_STORAGE_SYSTEM_TYPE,
                  HOST_STORAGE_MULTIPATH_INFO);
      if (!ArrayUtils.isEmpty(result) && (result[0].value != null)
            && (result[0].value instanceof MultipathStateInfo)) {
         // The host's MultipathStateInfo is not null and is of expected type
         final MultipathStateInfo multipathStateInfo =
               (MultipathStateInfo) result[0].value;
         return multipathStateInfo;
      } else {
         // For some reason the host's MultipathStateInfo is null
         return null;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public StorageDeviceAndMultipathStateInfoData
         getStorageDeviceAndMultipathStateInfoData(
               final ManagedObjectReference hostRef)
               throws Exception {

      /*
       * Execute the query against the data service and retrieve the corresponding items along with the StorageDeviceInfo and
       * MultipathStateInfo property values.
       */
      final PropertyValue[] result =
            QueryUtil.getPropertiesForRelatedObjects(_dataService, hostRef,
                  HOST_STORAGE_SYSTEM, HOST_STORAGE_SYSTEM_TYPE,
                  new String[] { HOST_STORAGE_DEVICE_INFO,
                     HOST_STORAGE_MULTIPATH_INFO });

      // An object is returned whenever any value came back, even if neither property matched. Its
      // fields then stay unset, so callers must check each field. Null is returned only for an
      // empty or null result.
      if (result != null && result.length > 0) {
         final StorageDeviceAndMultipathStateInfoData hostStorageData =
               new StorageDeviceAndMultipathStateInfoData();

         // Values are matched by property name. A value with the expected name but another type is
         // skipped, which leaves the corresponding field unset.
         for (final PropertyValue propertyValue : result) {
            // The host's StorageDeviceInfo is not null and is of expected type
            if (HOST_STORAGE_DEVICE_INFO.equals(propertyValue.propertyName)
                  && propertyValue.value instanceof StorageDeviceInfo) {
               hostStorageData.storageDeviceInfo =
                     (StorageDeviceInfo) propertyValue.value;
            }
            // The host's MultipathStateInfo is not null and is of expected type
            else if (HOST_STORAGE_MULTIPATH_INFO
                  .equals(propertyValue.propertyName)
                  && propertyValue.value instanceof MultipathStateInfo) {
               hostStorageData.multipathStateInfo =
                     (MultipathStateInfo) propertyValue.value;
            }

         }

         return hostStorageData;

      }

      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public FileSystemMountInfo[] getHostMountInfo(
         final ManagedObjectReference hostRef)
         throws Exception {
      /*
       * Execute the query against the data service and retrieve the corresponding items along with the MountInfo property value.
       */
      final PropertyValue[] result = QueryUtil.getPropertyForRelatedObjects(
            _dataService,
            hostRef,
            HOST_STORAGE_SYSTEM,
            HOST_STORAGE_SYSTEM_TYPE,
            HOST_STORAGE_MOUNT_INFO);
      // The check is for the array type, since mountInfo is multi-valued.
      if (!ArrayUtils.isEmpty(result)
            && (result[0].value != null)
            && (result[0].value instanceof FileSystemMountInfo[])) {
         // The host's MountInfo is not null and is of expected type
         final FileSystemMountInfo[] mountInfo =
               (FileSystemMountInfo[]) result[0].value;
         return mountInfo;
      } else {
         // For some reason the host's MountInfo is null
         return null;
      }
   }

   @Override
   public HostBusAdapter getHostBusAdapterByKey(
         final ManagedObjectReference hostRef,
         final String adapterKey,
         StorageDeviceInfo sdi) throws Exception {
      // A null host is rejected with a localized message for the user, while the log line stays
      // plain.
      if (hostRef == null) {
         final String errorText =
               I18nUtil.getLocalizedString("error.invalidHost");
         _logger.error("Host is null!");
         throw new IllegalArgumentException(errorText);
      }

      // A caller that already has the StorageDeviceInfo can pass it in and avoid a second query.
      // Passing null makes this method fetch it.
      if (sdi == null) {
         sdi = getHostStorageDeviceInfo(hostRef);
      }

      // Returns the first adapter whose key equals adapterKey.
      for (int i = 0; sdi != null && i < sdi.hostBusAdapter.length; i++) {
         final HostBusAdapter hba = sdi.hostBusAdapter[i];

         if (hba.key.equals(adapterKey)) {
            _logger.debug("Found host bus adapter with key:[" + hba.key + "]");
            return hba;
         }
      }

      _logger.error("Could not find host bus adapter with key:[" + adapterKey
            + "]");

      // An unknown key is logged as an error but reported as null, not thrown.
      return null;
   }

   @Override
   public DatastoreSystem getHostDatastoreSystem(final ManagedObjectReference hostRef) throws Exception {
      return getHostProperty(hostRef, HOST_DATASTORE_SYSTEM);
   }

   @Override
   public CacheConfigurationManager getHostCacheConfigurationManager(final ManagedObjectReference hostRef)
         throws Exception {
      return getHostProperty(hostRef, HOST_CACHE_CONFIG_MANAGER);
   }

   @Override
   public DiagnosticSystem getHostDiagnosticSystem(final ManagedObjectReference hostRef) throws Exception {
      return getHostProperty(hostRef, HOST_DIAGNOSTIC_SYSTEM);
   }

   @Override
   public NetworkInfo getHostNetworkInfo(final ManagedObjectReference hostRef) throws Exception {
      /*
       * Execute the query against the data service and retrieve the corresponding items along with the NetworkInfo property value.
       */
      final NetworkInfo result = (NetworkInfo) QueryUtil.getProperty(_dataService, hostRef, HOST_NETWORK_INFO);

      // For some reason the host's NetworkInfo is null
      if (result == null) {
         return null;
      } else {
         // The host's Network is not null and is of expected type
         final NetworkInfo networkInfo = result;
         return networkInfo;
      }
   }

   @Override
   public FirewallSystem getHostFirewallSystem(final ManagedObjectReference hostRef) throws Exception {
      return getHostProperty(hostRef, HOST_FIREWALL_SYSTEM);
   }

   @Override
   public FirewallInfo getHostFirewallInfo(final ManagedObjectReference hostRef) throws Exception {
      /*
       * Execute the query against the data service and retrieve the corresponding items along with the FirewallInfo property value.
       */
      final PropertyValue[] result =
            QueryUtil.getPropertyForRelatedObjects(_dataService, hostRef,
                  HOST_FIREWALL_SYSTEM, HOST_FIREWALL_SYSTEM_TYPE,
                  HOST_FIREWALL_INFO);
      if (!ArrayUtils.isEmpty(result) && (result[0].value != null)
            && (result[0].value instanceof FirewallInfo)) {
         // The host's FirewallInfo is not null and is of expected type
         final FirewallInfo firewallInfo = (FirewallInfo) result[0].value;
         return firewallInfo;
      } else {
         // For some reason the host's FirewallInfo is null
         return null;
      }
   }

   /**
    * Reads a property that holds a managed object reference and resolves it to the managed object.
    * Type comes from the caller's declared return type and the cast is unchecked. A mismatch
    * therefore surfaces as a ClassCastException at the caller, not here.
    */
   private <Type extends ManagedObject> Type getHostProperty(final ManagedObjectReference objRef, final String property)
         throws Exception {

      final ManagedObjectReference result =
            (ManagedObjectReference) QueryUtil.getProperty(_dataService, objRef,
                  property);
      if (result == null) {
         return null;
      } else {
         return (Type) ManagedObjectUtil.getManagedObject(result);
      }
   }

}
