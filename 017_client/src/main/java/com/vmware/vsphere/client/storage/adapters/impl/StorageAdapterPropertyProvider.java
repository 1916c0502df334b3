/*
 * Serves host storage-adapter data to the client as properties of a HostSystem. Each public method
 * takes a host reference and fetches the host's storage device info, multipath state or network
 * info through the injected StorageDataService. It then turns that data into adapter summaries,
 * topology counts, device lists, path lists or physical NICs. The device and path queries first
 * wrap the storage device info and multipath state in a HostStoragePropertyCache, so plug-store
 * devices, paths, adapters and HBAs can be looked up by key. Private helpers build a type-specific
 * summary from an HBA, build device data from a plug-store device, and resolve a device to its
 * adapter's device name.
 */
package com.vmware.vsphere.client.storage.adapters.impl;

import com.vmware.vim.binding.impl.vmodl.DynamicPropertyImpl;
import com.vmware.vim.binding.vim.host.FcoeConfig;
import com.vmware.vim.binding.vim.host.FibreChannelHba;
import com.vmware.vim.binding.vim.host.FibreChannelOverEthernetHba;
import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vim.binding.vim.host.MultipathStateInfo;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.PlugStoreTopology.Adapter;
import com.vmware.vim.binding.vim.host.PlugStoreTopology.Device;
import com.vmware.vim.binding.vim.host.PlugStoreTopology.Path;
import com.vmware.vim.binding.vim.host.PlugStoreTopology.Plugin;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.SerialAttachedHba;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vsphere.client.storage.StorageDataService;
import com.vmware.vsphere.client.storage.adapters.FibreChannelStorageAdapterSummaryData;
import com.vmware.vsphere.client.storage.adapters.InternetScsiStorageAdapterSummaryData;
import com.vmware.vsphere.client.storage.adapters.SerialAttachedStorageAdapterSummaryData;
import com.vmware.vsphere.client.storage.adapters.StorageAdapterSummaryData;
import com.vmware.vsphere.client.storage.adapters.StorageAdapterTopologyCountData;
import com.vmware.vsphere.client.storage.adapters.StorageAdapterType;
import com.vmware.vsphere.client.storage.adapters.StorageDeviceData;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;
import com.vmware.vsphere.client.storage.util.HostStoragePropertyCache;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides Storage Adapter related properties
 */
public class StorageAdapterPropertyProvider implements PropertyProviderBean {

   /**
    * One logger shared by all instances; it records one debug line per adapter or device built,
    * and warnings or errors when host data is missing.
    */
   private static Log _logger = LogFactory.getLog(StorageAdapterPropertyProvider.class);
   /**
    * Name of the dynamic property that getHostBusAdapter attaches to software iSCSI HBAs.
    */
   private static final String ENABLED_PROP = "enabled";

   /**
    * The only source of host data; set once in the constructor and read by every query.
    */
   private StorageDataService _storageDataService;

   public StorageAdapterPropertyProvider(
         StorageDataService storageDataService) {
      this._storageDataService = storageDataService;
   }

   /**
    * Hands the counting to StorageUtil, passing on whatever storage device info the service
    * returned.
    */
   @type("HostSystem")
   public StorageAdapterTopologyCountData[] getStorageAdapterTopologyCountData(
         ManagedObjectReference hostRef) throws Exception {
      // A null host is rejected with a localized message before the service is called.
      if (hostRef == null) {
         String errorText = StorageUtil.getLocalizedString("error.invalidHost");
         _logger.error("Host is null!");
         throw new IllegalArgumentException(errorText);
      }
      StorageDeviceInfo sdi = _storageDataService.getHostStorageDeviceInfo(hostRef);

      return StorageUtil.getStorageAdapterTopologyCountData(sdi);
   }

   @type("HostSystem")
   public StorageAdapterSummaryData[] getStorageAdapterSummaryData(
         ManagedObjectReference hostRef) throws Exception {
      if (hostRef == null) {
         String errorText = StorageUtil.getLocalizedString("error.invalidHost");
         _logger.error("Host is null!");
         throw new IllegalArgumentException(errorText);
      }
      StorageDeviceInfo sdi = _storageDataService.getHostStorageDeviceInfo(hostRef);
      // Missing storage device info gives an empty array rather than an exception, so the caller
      // sees a host with no adapters.
      if (sdi == null) {
         _logger.error("StorageDeviceInfo for host: [" + hostRef.getServerGuid() +
         "] is null");
         return new StorageAdapterSummaryData[0];
      }
      // One summary per HBA, in the same order as sdi.hostBusAdapter; a host with three HBAs
      // yields an array of three.
      StorageAdapterSummaryData[] result = new StorageAdapterSummaryData[sdi.hostBusAdapter.length];
      for (int i = 0; i < sdi.hostBusAdapter.length; i++) {
         HostBusAdapter hba = sdi.hostBusAdapter[i];
         _logger.debug("Creating Summary Data for adapter with key:[" + hba.key + "]");
         result[i] = createSummaryFromHba(hba);
      }
      return result;
   }

   /**
    * Returns true if the software initiator is enabled, false otherwise.
    * @param hostRef
    *        The host.
    * @throws Exception
    */
   @type("HostSystem")
   public boolean getSoftwareIScsiEnabled(ManagedObjectReference hostRef) throws Exception {
      // Reports false when the host's storage device info is unavailable, the same answer as a
      // disabled software initiator.
      StorageDeviceInfo sdi = _storageDataService.getHostStorageDeviceInfo(hostRef);
      if (sdi == null) {
         _logger.warn("StorageDeviceInfo for host: [" + hostRef.getServerGuid() +
         "] is null");
         return false;
      }
      return sdi.softwareInternetScsiEnabled;
   }

   /**
    * Gets a HostBusAdapter with the given key.
    * The "enabled" property is added if the HBA is an software Iscsi adapter.
    * @param hostRef
    *        Reference to the host.
    * @param adapterKey
    *        The key of the HBA.
    * @throws Exception
    */
   @type("HostSystem")
   public HostBusAdapter getHostBusAdapter(ManagedObjectReference hostRef,
                                           String adapterKey) throws Exception {
      StorageDeviceInfo sdi = _storageDataService.getHostStorageDeviceInfo(hostRef);
      // The storage device info fetched above is passed to the lookup and then also supplies the
      // enabled flag below.
      HostBusAdapter result = _storageDataService.getHostBusAdapterByKey(hostRef, adapterKey, sdi);

      // Add 'enabled' property if HBA is SW ISCSI.
      if (result instanceof InternetScsiHba) {
         // Only software-based iSCSI adapters get the property, and its value is the host-wide
         // softwareInternetScsiEnabled flag. setDynamicProperty is given a one-element array, so
         // the adapter ends up with just this single dynamic property.
         if (((InternetScsiHba)result).isSoftwareBased) {
            DynamicProperty enabled = new DynamicPropertyImpl();
            enabled.setName(ENABLED_PROP);
            enabled.setVal(sdi.softwareInternetScsiEnabled);
            DynamicProperty[] props = new DynamicPropertyImpl[1];
            props[0] = enabled;
            result.setDynamicProperty(props);
         }
      }
      return result;
   }

   /**
    * Get the underlying Pnic of the FCoE adapter
    * @param hostRef
    *        Reference to the host.
    * @param adapterKey
    *        The adapter key.
    * @return The Pnic corresponding to the FCoE adapter, or null if not found
    *         or if it is not a FCoE adapter.
    * @throws Exception
    */
   @type("HostSystem")
   public PhysicalNic getFcoeUnderlyingPnic(ManagedObjectReference hostRef,
                                            String adapterKey) throws Exception {
      // Passes null for the storage device info, leaving the lookup to the service.
      HostBusAdapter hba = _storageDataService.getHostBusAdapterByKey(hostRef, adapterKey, null);
      if (hba instanceof FibreChannelOverEthernetHba) {
         FibreChannelOverEthernetHba fcoe = (FibreChannelOverEthernetHba)hba;
         // The FCoE adapter names its NIC by device name, which findPnicByName matches against the
         // host's physical NICs.
         return findPnicByName(hostRef, fcoe.underlyingNic);
      }
      // Also reached when no adapter has the key, because a null result fails the instanceof test.
      _logger.error(
            "StorageAdapterPropertyProvider: getFcoeUnderlyingPnic: " +
            "AdapterKey does not belong to a FCoE Adapter.");
      return null;
   }

   /**
    * Get storage devices for given adapter key, or all devices of the host
    * if no adapter key is given.
    * @param hostRef the host reference
    * @param adapterKey the adapter key
    * @throws Exception
    */
   @type("HostSystem")
   public StorageDeviceData[] getStorageAdapterDevices(ManagedObjectReference hostRef,
                                                       String adapterKey) throws Exception {
      ArrayList<StorageDeviceData> result = new ArrayList<StorageDeviceData>();
      StorageDeviceInfo sdi = _storageDataService.getHostStorageDeviceInfo(hostRef);
      if (sdi == null) {
         _logger.error("StorageDeviceInfo for host: [" + hostRef.getServerGuid() +
         "] is null");
         return new StorageDeviceData[0];
      }
      MultipathStateInfo msi = _storageDataService.getHostMultipathStateInfo(hostRef);
      if (msi == null) {
         _logger.error("MultipathStateInfo for host: [" + hostRef.getServerGuid() +
         "] is null");
         return new StorageDeviceData[0];
      }
      // The cache is built fresh on every call from the two snapshots fetched above; later lookups
      // by key use its maps.
      HostStoragePropertyCache cache = new HostStoragePropertyCache(sdi, msi);
      // A null key asks for every device on the host. Each device then also records the name of
      // its adapter; the per-adapter branch leaves that field unset, since the caller already
      // knows the adapter.
      if (adapterKey == null) {
         for (Device device : cache.pstDevices.values()) {
            if (device != null) {
               _logger.debug("Creating deviceData for PlugStoreTopology.Device: [" + device.key + "]");
               StorageDeviceData deviceData = createDeviceData(device, cache);
               deviceData.adapter = findAdapterNameForDevice(device.key, cache);
               result.add(deviceData);
            }
         }
      } else {
         Adapter pstAdapter = null;
         // Linear scan that compares each plug-store adapter's adapter field, which holds an HBA
         // key, with the requested key; the first match wins.
         for (Adapter adapter: cache.pstAdapters.values()) {
            if (adapter.adapter.equals(adapterKey)) {
               pstAdapter = adapter;
               break;
            }
         }

         if(pstAdapter == null) {
            _logger.error("Invalid adapterKey passed:[" + adapterKey + "]");
            String[] params = new String[] {adapterKey};
            throw new IllegalArgumentException(StorageUtil.getLocalizedString("error.invalidAdapter",params));
         }

         // Set of device keys already emitted, so a device reached by several paths through this
         // adapter appears once. For example, paths p1 and p2 that both lead to device d1 yield a
         // single entry. A key is added only after its device is found in the cache, so a path to
         // an unknown device does not block a later path to the same device.
         HashSet<String> devices = new HashSet<String>();
         if(!ArrayUtil.isNullOrEmpty(pstAdapter.path)) {
            for(String pathKey:pstAdapter.path) {
               Path path = cache.pstPaths.get(pathKey);
               if (path != null && !devices.contains(path.device)) {
                  Device pstDevice = cache.pstDevices.get(path.device);
                  if (pstDevice != null) {
                     _logger.debug("Creating deviceData for pstDevice: [" + pstDevice.key + "]");
                     StorageDeviceData deviceData = createDeviceData(pstDevice, cache);
                     result.add(deviceData);
                     devices.add(path.device);
                  }
               }
            }
         }
      }
      // The presized array is filled in place by toArray, keeping the list's order.
      StorageDeviceData[] resultArray = new StorageDeviceData[result.size()];
      return result.toArray(resultArray);
   }

   /**
    * Get storage paths for a given adapter.
    * @param hostRef the host reference
    * @param adapterKey the adapter key
    * @throws Exception
    */
   @type("HostSystem")
   public StoragePathData[] getStorageAdapterPaths(ManagedObjectReference hostRef, String adapterKey) throws Exception {
      // Unlike the device query, a null adapter key is rejected here, because paths are listed
      // only per adapter.
      if (adapterKey == null) {
         throw new IllegalArgumentException(StorageUtil.getLocalizedString("error.invalidAdapterKey"));
      }
      StorageDeviceInfo sdi = _storageDataService.getHostStorageDeviceInfo(hostRef);
      if (sdi == null) {
         _logger.error("StorageDeviceInfo for host: [" + hostRef.getServerGuid() +
         "] is null");
         return new StoragePathData[0];
      }
      MultipathStateInfo msi = _storageDataService.getHostMultipathStateInfo(hostRef);
      if (msi == null) {
         _logger.error("MultipathStateInfo for host: [" + hostRef.getServerGuid() +
         "] is null");
         return new StoragePathData[0];
      }
      HostStoragePropertyCache cache = new HostStoragePropertyCache(sdi, msi);

      // The adapter is looked up through the cache by its HBA key; an unknown key is reported as
      // an invalid argument.
      Adapter pstAdapter = cache.getPstAdapterFromHbaKey(adapterKey);
      if(pstAdapter == null) {
         _logger.error("Invalid adapterKey passed:[" + adapterKey + "]");
         String[] params = new String[] {adapterKey};
         throw new IllegalArgumentException(StorageUtil.getLocalizedString("error.invalidAdapter",params));
      }

      ArrayList<StoragePathData> result = new ArrayList<StoragePathData>();
      // The plugins are copied to an array once because every masking check below needs them in
      // that form.
      Plugin[] pstPluginsArray =
         cache.pstPlugins.values().toArray(new Plugin[cache.pstPlugins.size()]);
      if(!ArrayUtil.isNullOrEmpty(pstAdapter.path)) {
         for(String path : pstAdapter.path) {
            // A masked path is left out; every other path key yields one path entry, in the
            // adapter's path order.
            if (!StorageUtil.isPathMasked(path, pstPluginsArray)) {
               result.add(StorageUtil.buildStoragePathData(path, cache));
            }
         }
      }
      StoragePathData[] resultArray = new StoragePathData[result.size()];
      return result.toArray(resultArray);
   }

   /**
    * Get the Pnics on which FCoE can be activated
    * @param hostRef
    *        Reference to the host.
    * @return List of Pnics on which FCoE is not active
    * @throws Exception
    */
   @type("HostSystem")
   public PhysicalNic[] getFcoeCapablePnics(ManagedObjectReference hostRef) throws Exception {
      ArrayList<PhysicalNic> result = new ArrayList<PhysicalNic>();
      NetworkInfo networkInfo = _storageDataService.getHostNetworkInfo(hostRef);
      // With no network info or no NICs there is nothing to offer, so an empty array is returned.
      if(networkInfo == null || networkInfo.pnic == null) {
         return new PhysicalNic[0];
      }

      for (PhysicalNic pnic : networkInfo.pnic) {
         FcoeConfig fcoeConfig = pnic.fcoeConfiguration;
         // A NIC qualifies only when it has an FCoE configuration and FCoE is not yet active on
         // it; NICs without any FCoE configuration are skipped.
         if (fcoeConfig != null
               && !fcoeConfig.fcoeActive) {
            result.add(pnic);
         }
      }
      PhysicalNic[] resultArray = new PhysicalNic[result.size()];
      return result.toArray(resultArray);
   }

   /**
    * The adapter type chosen here sets which extra fields are copied. The FCoE test sits inside
    * the Fibre Channel branch, so an FCoE adapter gets a Fibre Channel summary with isFcoeAdapter
    * set. Any type not listed falls back to the plain summary, which holds only the common fields.
    */
   private StorageAdapterSummaryData createSummaryFromHba(HostBusAdapter hba) {
      StorageAdapterSummaryData result = null;
      if (hba instanceof InternetScsiHba) {
         InternetScsiStorageAdapterSummaryData iScsiSummaryData =
            new InternetScsiStorageAdapterSummaryData();
         _logger.debug("new InternetScsiStorageAdapterSummaryData");
         InternetScsiHba iScsiHba = (InternetScsiHba) hba;
         iScsiSummaryData.iScsiAlias = iScsiHba.iScsiAlias;
         iScsiSummaryData.iScsiName = iScsiHba.iScsiName;
         iScsiSummaryData.isSoftwareBased = iScsiHba.isSoftwareBased;
         iScsiSummaryData.canBeDisabled = iScsiHba.canBeDisabled;
         iScsiSummaryData.networkBindingSupport = iScsiHba.networkBindingSupport;
         result = iScsiSummaryData;
      } else if (hba instanceof FibreChannelHba) {
         FibreChannelStorageAdapterSummaryData fcSummaryData =
            new FibreChannelStorageAdapterSummaryData();
         FibreChannelHba fcHba = (FibreChannelHba) hba;
         _logger.debug("new FcStorageAdapterSummaryData");
         if (hba instanceof FibreChannelOverEthernetHba) {
             fcSummaryData.isFcoeAdapter = true;
         }
         fcSummaryData.nodeWorldWideName = fcHba.nodeWorldWideName;
         fcSummaryData.portWorldWideName = fcHba.portWorldWideName;
         result = fcSummaryData;
      } else if (hba instanceof SerialAttachedHba) {
         SerialAttachedStorageAdapterSummaryData saSummaryData =
            new SerialAttachedStorageAdapterSummaryData();
         _logger.debug("new SerialAttachedStorageAdapterSummaryData");
         SerialAttachedHba saHba = (SerialAttachedHba) hba;
         saSummaryData.nodeWorldWideName = saHba.nodeWorldWideName;
         result = saSummaryData;
      } else {
         _logger.debug("new StorageAdapterSummaryData");
         result = new StorageAdapterSummaryData();
      }

      // initialize all the common properties
      result.key = hba.key;
      result.device = hba.device;
      result.model = hba.model;
      result.status = hba.status;
      // The adapter type is derived from the HBA object itself, so it agrees with the summary
      // subclass chosen above.
      result.type = StorageAdapterType.getType(hba);
      return result;
   }

   private StorageDeviceData createDeviceData(Device device, HostStoragePropertyCache cache) {
      StorageDeviceData deviceData = new StorageDeviceData();
      // underlyingLun stays unset when the device's LUN key is not in the cache.
      ScsiLun lun = cache.luns.get(device.lun);
      if (lun != null) {
         deviceData.underlyingLun = lun;
      }
      // Owner plugin, LUN number and transport are all derived from the plug-store topology held
      // in the cache, using its paths and targets.
      deviceData.ownerPlugin =
         StorageUtil.getOwnerPluginForDevice(device, cache.storageDeviceInfo.plugStoreTopology);
      deviceData.lunNumber =
         StorageUtil.getLunNumber(device, cache.pstPaths);

      deviceData.transport =
         StorageUtil.getTransportForDevice(device, cache.pstPaths, cache.pstTargets);

      return deviceData;
   }

   private PhysicalNic findPnicByName(ManagedObjectReference hostRef,
                                      String deviceName) throws Exception {
      // Network info is fetched again on each call; the first NIC whose device name equals the
      // given name is returned, and null is returned when none matches.
      NetworkInfo networkInfo = _storageDataService.getHostNetworkInfo(hostRef);
      if (networkInfo == null || networkInfo.pnic == null) {
         return null;
      }
      for (PhysicalNic pNic : networkInfo.pnic) {
         if (pNic.device.equals(deviceName)) {
            return pNic;
         }
      }
      return null;
   }

   /**
    * Resolves a device key through a chain of lookups: first a path to the device, then that
    * path's plug-store adapter, then the HBA whose key the adapter names, and finally that HBA's
    * device name. For example, device d1 with path p1 on adapter a1, where a1 names HBA key k,
    * returns the device name of HBA k. A break anywhere in the chain returns an empty string and
    * logs a warning.
    */
   private String findAdapterNameForDevice(String deviceKey, HostStoragePropertyCache cache) {
      Path devicePath = null;
      // Only the first matching path in the map's iteration order is used, so a device reachable
      // through several adapters reports just one of them.
      for (Path pstPath : cache.pstPaths.values()) {
         if (deviceKey.equals(pstPath.device)) {
            devicePath = pstPath;
            break;
         }
      }
      if (devicePath == null) {
         _logger.warn("Path not found for device with key:[" + deviceKey + "]");
         return "";
      }
      if (devicePath.adapter == null) {
         _logger.warn(
            "Path found for device with key:[" + deviceKey + "] " +
            "does not have an adapter set.");
         return "";
      }

      Adapter deviceAdapter = null;
      for (Adapter pstAdapter: cache.pstAdapters.values()) {
         if (devicePath.adapter.equals(pstAdapter.key)) {
            deviceAdapter = pstAdapter;
            break;
         }
      }
      if (deviceAdapter == null) {
         _logger.warn("PST Adapter not found for device with key:[" + deviceKey + "]");
         return "";
      }

      // The plug-store adapter's adapter field is compared with each HBA's key; the first HBA that
      // matches supplies the name.
      for (HostBusAdapter hba : cache.hostBusAdapters.values()) {
         if (deviceAdapter.adapter.equals(hba.key)) {
            return hba.device;
         }
      }

      _logger.warn("Host Bus Adapter not found for device with key:[" + deviceKey + "]");
      return "";
   }

}
