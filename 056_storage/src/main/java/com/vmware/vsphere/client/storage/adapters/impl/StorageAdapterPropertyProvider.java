/*
 * Serves host storage adapter data to the data query layer through property methods tagged for
 * HostSystem objects, each fed by the injected StorageDataService. Summary, enabled-flag and
 * single-adapter lookups read the host's StorageDeviceInfo directly. Device and path listings also
 * fetch MultipathStateInfo, wrap both in a HostStoragePropertyCache, and walk the plug-store
 * topology from adapter to path keys to paths to devices. Missing host data usually yields an
 * empty array, null or false, while a null host or an unknown adapter key raises a localized
 * IllegalArgumentException. The only state is the service reference, and the methods need no
 * particular call order.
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
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.SerialAttachedHba;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.storage.StorageDataService;
import com.vmware.vsphere.client.storage.adapters.FibreChannelStorageAdapterSummaryData;
import com.vmware.vsphere.client.storage.adapters.InternetScsiStorageAdapterSummaryData;
import com.vmware.vsphere.client.storage.adapters.SerialAttachedStorageAdapterSummaryData;
import com.vmware.vsphere.client.storage.adapters.StorageAdapterSummaryData;
import com.vmware.vsphere.client.storage.adapters.StorageAdapterTopologyCountData;
import com.vmware.vsphere.client.storage.adapters.StorageAdapterType;
import com.vmware.vsphere.client.storage.adapters.StorageDeviceData;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;
import com.vmware.vsphere.client.storage.i18n.I18nUtil;
import com.vmware.vsphere.client.storage.util.HostStoragePropertyCache;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageAdapterPropertyProvider implements PropertyProviderBean {

   private static Log _logger = LogFactory
         .getLog(StorageAdapterPropertyProvider.class);

   /**
    * Set once in the constructor; every public method reads host data only through this service.
    */
   private StorageDataService _storageDataService;

   /**
    * Dynamic property name that getHostBusAdapter attaches to software iSCSI adapters to carry the
    * host-wide enabled flag.
    */
   private static final String ENABLED_PROP = "enabled";

   public StorageAdapterPropertyProvider(StorageDataService storageDataService) {
      this._storageDataService = storageDataService;
   }

   /**
    * Rejects a null host, then hands the host's StorageDeviceInfo to StorageUtil, which computes
    * the counts; that info is passed on without a null check here.
    */
   @type("HostSystem")
   public StorageAdapterTopologyCountData[] getStorageAdapterTopologyCountData(
         ManagedObjectReference hostRef) throws Exception {
      if (hostRef == null) {
         String errorText = I18nUtil.getLocalizedString("error.invalidHost");
         _logger.error("Host is null!");
         throw new IllegalArgumentException(errorText);
      }
      StorageDeviceInfo sdi = _storageDataService
            .getHostStorageDeviceInfo(hostRef);
      return StorageUtil.getStorageAdapterTopologyCountData(sdi);
   }

   @type("HostSystem")
   public StorageAdapterSummaryData[] getStorageAdapterSummaryData(
         ManagedObjectReference hostRef) throws Exception {
      if (hostRef == null) {
         String errorText = I18nUtil.getLocalizedString("error.invalidHost");
         _logger.error("Host is null!");
         throw new IllegalArgumentException(errorText);
      }
      StorageDeviceInfo sdi = _storageDataService
            .getHostStorageDeviceInfo(hostRef);
      // A host without device info yields an empty array rather than an error, so callers can
      // render an empty adapter list.
      if (sdi == null) {
         _logger.error("StorageDeviceInfo for host: [" + hostRef.getServerGuid()
               + "] is null");
         return new StorageAdapterSummaryData[0];
      }

      // One summary per host bus adapter, in the same order as sdi.hostBusAdapter.
      StorageAdapterSummaryData[] result = new StorageAdapterSummaryData[sdi.hostBusAdapter.length];

      for (int i = 0; i < sdi.hostBusAdapter.length; i++) {
         HostBusAdapter hba = sdi.hostBusAdapter[i];

         _logger.debug("Creating Summary Data for adapter with key:[" + hba.key
               + "]");
         result[i] = createSummaryFromHba(hba);
      }

      return result;
   }

   /**
    * Reports the host-wide software iSCSI flag from StorageDeviceInfo, returning false when that
    * info is unavailable.
    */
   @type("HostSystem")
   public boolean getSoftwareIScsiEnabled(ManagedObjectReference hostRef)
         throws Exception {
      StorageDeviceInfo sdi = _storageDataService
            .getHostStorageDeviceInfo(hostRef);
      if (sdi == null) {
         _logger.warn("StorageDeviceInfo for host: [" + hostRef.getServerGuid()
               + "] is null");
         return false;
      }
      return sdi.softwareInternetScsiEnabled;
   }
   
   /**
    * Device info is fetched first because it serves twice: the adapter lookup receives it, and the
    * software iSCSI branch reads its enabled flag.
    */
   @type("HostSystem")
   public HostBusAdapter getHostBusAdapter(ManagedObjectReference hostRef, String adapterKey)
         throws Exception{
      // A sw iscsi adapter has a dynamic property holding enabled status
      StorageDeviceInfo sdi = _storageDataService
            .getHostStorageDeviceInfo(hostRef);
      
      HostBusAdapter result = _storageDataService
            .getHostBusAdapterByKey(hostRef, adapterKey, sdi);
      
      // populate adapters enabled status
      if (result instanceof InternetScsiHba) {
         InternetScsiHba iScsiHba = (InternetScsiHba) result;
         
         // Only software-based iSCSI adapters get the flag, because their enabled state is held
         // host-wide in StorageDeviceInfo.softwareInternetScsiEnabled rather than on the adapter
         // object.
         if (iScsiHba.isSoftwareBased) {
            // update swiscsi enabled
            DynamicProperty enabled = new DynamicPropertyImpl();
            enabled.setName(ENABLED_PROP);
            enabled.setVal(sdi.softwareInternetScsiEnabled);
            
            DynamicProperty properties[] = new DynamicPropertyImpl[1];
            properties[0] = enabled;
            
            // Sets a one-element array, so the adapter's dynamic properties afterwards consist of
            // just the enabled entry.
            result.setDynamicProperty(properties);
         }
      }
      
      return result;
   }

   /**
    * Resolves an FCoE adapter's underlying NIC name to the host's PhysicalNic; it returns null
    * when the key does not resolve to an FCoE adapter, including a null lookup result, which fails
    * the instanceof test.
    */
   @type("HostSystem")
   public PhysicalNic getFcoeUnderlyingPnic(ManagedObjectReference hostRef,
         String adapterKey) throws Exception {
      // retrieve the fcoe adapter by key
      HostBusAdapter hba = _storageDataService.getHostBusAdapterByKey(hostRef,
            adapterKey, null);

      // if the hba is fcoe adapter look up its underlying pnic by name
      if (hba instanceof FibreChannelOverEthernetHba) {
         FibreChannelOverEthernetHba fcoe = (FibreChannelOverEthernetHba) hba;
         return findPnicByName(hostRef, fcoe.underlyingNic);
      } else {
         _logger.error("StorageAdapterPropertyProvider: getFcoeUnderlyingPnic: AdapterKey does not belong to a FCoE Adapter.");
         return null;
      }
   }

   /**
    * With a null adapterKey it lists every device on the host, each also carrying an adapter name
    * and subnqn; with a key it lists only devices reached through that adapter's paths, and those
    * two fields stay unset.
    */
   @type("HostSystem")
   public StorageDeviceData[] getStorageAdapterDevices(
         ManagedObjectReference hostRef, String adapterKey) throws Exception {
      ArrayList<StorageDeviceData> result = new ArrayList<StorageDeviceData>();

      StorageDataService.StorageDeviceAndMultipathStateInfoData hostStorageData = _storageDataService
            .getStorageDeviceAndMultipathStateInfoData(hostRef);
      // Either half of the combined host data may be missing; each case is logged separately and
      // yields an empty array.
      if (hostStorageData == null) {
         _logger.error(String.format(
               "Cannot retrieve host storage topology for host: '%s'.",
               hostRef.toString()));
         return new StorageDeviceData[0];
      }

      StorageDeviceInfo sdi = hostStorageData.storageDeviceInfo;
      if (sdi == null) {
         _logger.error(String.format("StorageDeviceInfo for host: '%s' is null.",
               hostRef.toString()));
         return new StorageDeviceData[0];
      }

      MultipathStateInfo msi = hostStorageData.multipathStateInfo;
      if (msi == null) {
         _logger.error(String.format("MultipathStateInfo for host: '%s' is null.",
               hostRef.toString()));
         return new StorageDeviceData[0];
      }
      
      HostStoragePropertyCache cache = new HostStoragePropertyCache(sdi,
            msi);

      if (adapterKey != null) {
         // Get all devices for the adapter
         PlugStoreTopology.Adapter pstAdapter = null;
         for (PlugStoreTopology.Adapter adapter : cache.pstAdapters.values()) {
            // Matches on the topology adapter's adapter field, which holds the HBA key, not on the
            // topology entry's own key.
            if (adapter.adapter.equals(adapterKey)) {
               pstAdapter = adapter;
               break;
            }
         }

         if (pstAdapter == null) {
            _logger.error("Invalid adapterKey passed:[" + adapterKey + "]");
            String[] params = new String[] { adapterKey };
            throw new IllegalArgumentException(I18nUtil.getLocalizedString(
                  "error.invalidAdapter", params));
         }

         // Device keys already emitted; if paths P1 and P2 through this adapter both lead to
         // device D, D is added once on P1 and skipped on P2.
         HashSet<String> devices = new HashSet<String>();
         if (!ArrayUtils.isEmpty(pstAdapter.path)) {
            for (String pathKey : pstAdapter.path) {
               PlugStoreTopology.Path path = cache.pstPaths.get(pathKey);
               if (path != null) {
                  if (!devices.contains(path.device)) {
                     PlugStoreTopology.Device pstDevice = cache.pstDevices
                           .get(path.device);
                     if (pstDevice != null) {
                        _logger.debug("Creating deviceData for pstDevice: ["
                              + pstDevice.key + "]");
                        StorageDeviceData deviceData = createDeviceData(
                              pstDevice, cache);
                        result.add(deviceData);

                        // A key is recorded only after its data is built, so a path pointing at a
                        // device missing from the cache adds nothing and blocks nothing.
                        devices.add(path.device);
                     }
                  }
               }
            }
         }
      } else {
         // Get all devices
         for (PlugStoreTopology.Device device : cache.pstDevices.values()) {
            if (device != null) {
               _logger.debug("Creating deviceData for PlugStoreTopology.Device: ["
                     + device.key + "]");
               StorageDeviceData deviceData = createDeviceData(device, cache);
               // The adapter name is found per device by findAdapterNameForDevice, which resolves
               // it through the device's first matching path.
               deviceData.adapter = findAdapterNameForDevice(device.key, cache);
               deviceData.subnqn = StorageUtil.getNqn(device, cache);
               result.add(deviceData);
            }
         }
      }

      StorageDeviceData[] resultArray = new StorageDeviceData[result.size()];
      return result.toArray(resultArray);
   }

   /**
    * Lists the unmasked paths of one adapter; unlike the device listing, a null adapterKey is
    * rejected up front.
    */
   @type("HostSystem")
   public StoragePathData[] getStorageAdapterPaths(
         ManagedObjectReference hostRef, String adapterKey) throws Exception {
      if (adapterKey == null) {
         throw new IllegalArgumentException(
               I18nUtil.getLocalizedString("error.invalidAdapterKey"));
      }

      StorageDeviceInfo sdi = _storageDataService
            .getHostStorageDeviceInfo(hostRef);
      if (sdi == null) {
         _logger.error("StorageDeviceInfo for host: ["
               + hostRef.getServerGuid() + "] is null");
         return new StoragePathData[0];
      }

      MultipathStateInfo msi = _storageDataService
            .getHostMultipathStateInfo(hostRef);
      if (msi == null) {
         _logger.error("MultipathStateInfo for host: ["
               + hostRef.getServerGuid() + "] is null");
         return new StoragePathData[0];
      }

      HostStoragePropertyCache cache = new HostStoragePropertyCache(sdi,
            msi);

      // Unlike getStorageAdapterDevices, the HBA-key-to-topology-adapter mapping is done by the
      // cache helper.
      PlugStoreTopology.Adapter pstAdapter = cache
            .getPstAdapterFromHbaKey(adapterKey);
      if (pstAdapter == null) {
         _logger.error("Invalid adapterKey passed:[" + adapterKey + "]");
         String[] params = new String[] { adapterKey };
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
               "error.invalidAdapter", params));
      }

      ArrayList<StoragePathData> result = new ArrayList<StoragePathData>();

      // StorageUtil.isPathMasked takes plugins as an array, so the cache's plugin values are
      // copied into one before the loop.
      PlugStoreTopology.Plugin[] pstPluginsArray = cache.pstPlugins.values().toArray(
            new PlugStoreTopology.Plugin[cache.pstPlugins.size()]);

      if (!ArrayUtils.isEmpty(pstAdapter.path)) {
         for (String pathKey : pstAdapter.path) {
            // Masked paths are left out; every other path key is turned into path data through the
            // cache, in the adapter's path order.
            if (!StorageUtil.isPathMasked(pathKey, pstPluginsArray)) {
               result.add(StorageUtil.buildStoragePathData(pathKey, cache));
            }
         }
      }

      StoragePathData[] resultArray = new StoragePathData[result.size()]; 
      return result.toArray(resultArray);
   }
   
   /**
    * Returns NICs that have an FCoE configuration whose fcoeActive flag is false; NICs without an
    * FCoE configuration are excluded.
    */
   @type("HostSystem")
   public PhysicalNic[] getFcoeCapablePnics(ManagedObjectReference hostRef)
         throws Exception {
      ArrayList<PhysicalNic> result = new ArrayList<PhysicalNic>();

      NetworkInfo networkInfo = _storageDataService.getHostNetworkInfo(hostRef);
      if (networkInfo == null || networkInfo.pnic == null) {
         return new PhysicalNic[0];
      }

      for (PhysicalNic pnic : networkInfo.pnic) {
         FcoeConfig fcoeConfig = pnic.fcoeConfiguration;
         if (fcoeConfig != null && !fcoeConfig.fcoeActive) {
            result.add(pnic);
         }
      }

      PhysicalNic[] resultArray = new PhysicalNic[result.size()]; 
      return result.toArray(resultArray);
   }

   /**
    * Picks the summary subtype from the HBA's runtime type, copies the type-specific fields, then
    * fills the common fields on whichever object was chosen.
    */
   private StorageAdapterSummaryData createSummaryFromHba(HostBusAdapter hba) {
      StorageAdapterSummaryData result = null;
      if (hba instanceof InternetScsiHba) {
         InternetScsiStorageAdapterSummaryData iScsiSummaryData = new InternetScsiStorageAdapterSummaryData();
         _logger.debug("new InternetScsiStorageAdapterSummaryData");

         InternetScsiHba iScsiHba = (InternetScsiHba) hba;
         iScsiSummaryData.iScsiAlias = iScsiHba.iScsiAlias;
         iScsiSummaryData.iScsiName = iScsiHba.iScsiName;
         iScsiSummaryData.isSoftwareBased = iScsiHba.isSoftwareBased;
         iScsiSummaryData.canBeDisabled = iScsiHba.canBeDisabled;
         iScsiSummaryData.networkBindingSupport = iScsiHba.networkBindingSupport;

         result = iScsiSummaryData;
      } else if (hba instanceof FibreChannelHba) {
         FibreChannelStorageAdapterSummaryData fcSummaryData = new FibreChannelStorageAdapterSummaryData();
         FibreChannelHba fcHba = (FibreChannelHba) hba;

         _logger.debug("new FcStorageAdapterSummaryData");
         
         // FCoE adapters go through the Fibre Channel branch and are only flagged here, so they
         // also get the node and port world wide names.
         if (hba instanceof FibreChannelOverEthernetHba) {
            fcSummaryData.isFcoeAdapter = true;
         }
         fcSummaryData.nodeWorldWideName = fcHba.nodeWorldWideName;
         fcSummaryData.portWorldWideName = fcHba.portWorldWideName;

         result = fcSummaryData;
      } else if (hba instanceof SerialAttachedHba) {
         SerialAttachedStorageAdapterSummaryData saSummaryData = new SerialAttachedStorageAdapterSummaryData();
         _logger.debug("new SerialAttachedStorageAdapterSummaryData");

         SerialAttachedHba saHba = (SerialAttachedHba) hba;
         saSummaryData.nodeWorldWideName = saHba.nodeWorldWideName;

         result = saSummaryData;
      } else {
         _logger.debug("new StorageAdapterSummaryData");
         result = new StorageAdapterSummaryData();
      }

      // Runs for every branch, so every summary carries key, device, model, status and the derived
      // adapter type.
      result.key = hba.key;
      result.device = hba.device;
      result.model = hba.model;
      result.status = hba.status;
      result.type = StorageAdapterType.getType(hba);

      return result;
   }

   /**
    * Builds per-device data from the cached topology; underlyingLun stays unset when the device's
    * lun key has no entry in cache.luns.
    */
   private StorageDeviceData createDeviceData(
         PlugStoreTopology.Device device, HostStoragePropertyCache cache) {
      
      StorageDeviceData deviceData = new StorageDeviceData();

      ScsiLun lun = cache.luns.get(device.lun);
      if (lun != null) {
         deviceData.underlyingLun = lun;
      }

      // Owner plugin, LUN number and transport are each derived by StorageUtil from the cached
      // topology maps.
      deviceData.ownerPlugin = StorageUtil.getOwnerPluginForDevice(device,
            cache.storageDeviceInfo.plugStoreTopology);
      deviceData.lunNumber = StorageUtil
            .getLunNumber(device, cache.pstPaths);
      deviceData.transport = StorageUtil.getTransportForDevice(device,
            cache.pstPaths, cache.pstTargets);

      return deviceData;
   }

   /**
    * Fetches network info again and scans the physical NICs linearly, returning the first whose
    * device name equals deviceName, or null when none matches or no NIC data exists.
    */
   private PhysicalNic findPnicByName(ManagedObjectReference hostRef,
         String deviceName) throws Exception {
      NetworkInfo networkInfo = _storageDataService
            .getHostNetworkInfo(hostRef);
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
    * Resolves a device key to an HBA device name in three hops: first path whose device matches,
    * then the topology adapter whose key equals that path's adapter, then the HBA whose key equals
    * that topology adapter's adapter field. Any failed hop logs a warning and returns an empty
    * string.
    */
   private String findAdapterNameForDevice(String deviceKey, HostStoragePropertyCache cache) {
      PlugStoreTopology.Path devicePath = null;
      // Stops at the first matching path, so a device with paths through several adapters reports
      // just one, chosen by the iteration order of cache.pstPaths.
      for (PlugStoreTopology.Path pstPath : cache.pstPaths.values()) {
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
         _logger.warn("Path found for device with key:[" + deviceKey
               + "] does not have an adapter set.");
         return "";
      }

      PlugStoreTopology.Adapter deviceAdapter = null;
      for (PlugStoreTopology.Adapter pstAdapter : cache.pstAdapters.values()) {
         if (devicePath.adapter.equals(pstAdapter.key)) {
            deviceAdapter = pstAdapter;
            break;
         }
      }

      if (deviceAdapter == null) {
         _logger.warn("PST Adapter not found for device with key:["
               + deviceKey + "]");
         return "";
      }

      // The final hop returns the HBA's device name rather than its key, which is what the device
      // listing shows as the adapter.
      for (HostBusAdapter hba : cache.hostBusAdapters.values()) {
         if (deviceAdapter.adapter.equals(hba.key)) {
            return hba.device;
         }
      }

      _logger.warn("Host Bus Adapter not found for device with key:["
            + deviceKey + "]");
      return "";
   }
}
