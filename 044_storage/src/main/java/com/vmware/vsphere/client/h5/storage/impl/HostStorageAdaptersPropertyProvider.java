/*
 * Serves host storage-adapter data to the client's data service: each annotated public method is
 * bound to a named property of a managed object type and answers by fetching host properties
 * through the injected query executor. Adapter listing reads the storage device info, joins
 * per-adapter target, device and path counts by adapter key, and maps each bus adapter to a
 * type-specific DTO. The path, FCoE, iSCSI network, NVMe and RDMA methods each fetch the host
 * property they need, then log and return an empty or null result when it is missing. The rescan
 * method filters the hosts of a container by connection state and granted privilege. Only the two
 * injected collaborators are kept between calls, so every request fetches fresh host data.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.FibreChannelHba;
import com.vmware.vim.binding.vim.host.FibreChannelOverEthernetHba;
import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vim.binding.vim.host.MultipathStateInfo;
import com.vmware.vim.binding.vim.host.NvmeController;
import com.vmware.vim.binding.vim.host.NvmeNamespace;
import com.vmware.vim.binding.vim.host.NvmeTopology;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.RdmaDevice;
import com.vmware.vim.binding.vim.host.RdmaHba;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.commonservice.util.QueryExecutorUtil;
import com.vmware.vsphere.client.h5.storage.data.adapters.FcoeConfigData;
import com.vmware.vsphere.client.h5.storage.data.adapters.FibreChannelOverEthernetStorageAdapterData;
import com.vmware.vsphere.client.h5.storage.data.adapters.FibreChannelStorageAdapterData;
import com.vmware.vsphere.client.h5.storage.data.adapters.HostNvmeControllerData;
import com.vmware.vsphere.client.h5.storage.data.adapters.HostNvmeNamespaceData;
import com.vmware.vsphere.client.h5.storage.data.adapters.HostStorageAdaptersData;
import com.vmware.vsphere.client.h5.storage.data.adapters.IscsiStorageAdapterData;
import com.vmware.vsphere.client.h5.storage.data.adapters.NetworkSettingsItem;
import com.vmware.vsphere.client.h5.storage.data.adapters.RdmaDeviceData;
import com.vmware.vsphere.client.h5.storage.data.adapters.RdmaStorageAdapterData;
import com.vmware.vsphere.client.h5.storage.data.adapters.StorageAdapterData;
import com.vmware.vsphere.client.h5.storage.data.multipathing.AdapterStoragePath;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.h5.storage.util.internal.StorageStringUtil;
import com.vmware.vsphere.client.storage.adapters.StorageAdapterTopologyCountData;
import com.vmware.vsphere.client.storage.adapters.StorageAdapterType;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;
import com.vmware.vsphere.client.storage.util.HostStoragePropertyCache;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances hold only the executor and spec builder set by the constructor, so no host data is
 * cached between property requests and each call issues its own queries.
 */
public class HostStorageAdaptersPropertyProvider implements
      PropertyProviderBean {

   /**
    * Property paths into the HostSystem model are passed as-is to the query executor and reused as
    * keys when reading the returned map, so each constant must match the key under which the
    * response stores its value.
    */
   private static final String STORAGE_DEVICE_INFO_PROPERTY = "config/storageDevice";
   private static final String STORAGE_MULTIPATH_INFO_PROPERTY = "config/multipathState";
   private static final String HOST_PNIC_PROPERTY = "config/network/pnic";
   /**
    * Privilege id that a host's granted privileges must contain for the host to be returned by
    * getHostsApplicableForRescan.
    */
   private static final String HOST_STORAGE_PRIVILEGE = "Host.Config.Storage";
   private static final String HOST_PRIVILEGES_PROPERTY = "grantedPrivileges";
   private static final String HOST_RUNTIME_CONNECTION_STATE_PROPERTY = "runtime/connectionState";
   /**
    * Parameterized property: getNetworkSettings supplies the iSCSI adapter key as its parameter
    * and reads the answer back under this same name.
    */
   private static final String HOST_BUS_ADAPTER_PROPERTY = "hostBusAdapter";
   private static final String NVME_TOPOLOGY_PROPERTY = "config/storageDevice/nvmeTopology";
   private static final String RDMA_ADAPTERS_PROPERTY = "config/network/rdmaDevice";
   private static final int INVALID_LUN_NUMBER = -1;

   private static Log _logger = LogFactory.getLog(HostStorageAdaptersPropertyProvider.class);

   /**
    * Runs every property request; getHostsApplicableForRescan also calls it directly with a
    * relational query spec.
    */
   private QueryExecutor _queryExecutor;
   /**
    * Used for the parameterized adapter request in getNetworkSettings and for the relational host
    * query in getHostsApplicableForRescan.
    */
   private QuerySpecBuilder _querySpecBuilder;

   public HostStorageAdaptersPropertyProvider(
         QueryExecutor queryExecutor,
         QuerySpecBuilder querySpecBuilder) {
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
   }

   /**
    * Fetches all the storage adapters on the given host.
    */
   @ModelMetadata(
         type = "HostSystem",
         propertyNamespace = "storageadapter",
         property = "hostStorageAdapters")
   public HostStorageAdaptersData getHostStorageAdapters(
         ManagedObjectReference hostRef) throws Exception {

      // The result starts with an empty adapter array, so every early return hands back a non-null
      // array the caller can iterate without a null check.
      HostStorageAdaptersData result = new HostStorageAdaptersData();
      result.adapters = new StorageAdapterData[0];

      if (hostRef == null) {
         _logger.error("Host is null.");
         return result;
      }
      // Only the storage device info is requested; the map returned is keyed by the requested
      // property path.
      Map<String, Object> properties = QueryExecutorUtil.requestProperties(
            _queryExecutor,
            hostRef,
            new String[] { STORAGE_DEVICE_INFO_PROPERTY });

      // An empty map is treated as a failed fetch; the result keeps its empty adapters and default
      // iSCSI flag.
      if (properties.isEmpty()) {
         _logger.error(String.format("Cannot fetch '%s' for '%s'.", STORAGE_DEVICE_INFO_PROPERTY, hostRef));
         return result;
      } else {
         StorageDeviceInfo storageDeviceInfo =
               (StorageDeviceInfo)properties.get(STORAGE_DEVICE_INFO_PROPERTY);
         if(storageDeviceInfo != null) {
            // The software iSCSI flag is copied before the adapter check, so it is reported even
            // for a host whose device info lists no bus adapters.
            result.isIScsiEnabledOnHost = storageDeviceInfo.softwareInternetScsiEnabled;
            if (storageDeviceInfo.hostBusAdapter == null) {
               return result;
            }
            // Targets, devices and paths per adapter are derived from the same device info;
            // buildAdapters joins them to the adapters by adapter key.
            StorageAdapterTopologyCountData[] adaptersCountData =
                  StorageUtil.getStorageAdapterTopologyCountData(storageDeviceInfo);

            result.adapters = buildAdapters(storageDeviceInfo.hostBusAdapter, adaptersCountData);
         } else {
            _logger.error(String.format("Cannot fetch '%s' for '%s'", STORAGE_DEVICE_INFO_PROPERTY, hostRef));
            return result;
         }
      }
      return result;
   }

   /**
    * Fetches all the storage paths used by storage adapters
    */
   @ModelMetadata(
         type = "HostSystem",
         propertyNamespace = "storageadapter",
         property = "hostStorageAdapterPaths")
   public AdapterStoragePath[] getHostStorageAdapterPaths(
         ManagedObjectReference hostRef,
         String adapterKey) throws Exception {

      if (hostRef == null) {
         _logger.error("Host is null");
         return new AdapterStoragePath[0];
      }

      // Both properties are fetched in one request because HostStoragePropertyCache needs the
      // device info and the multipath state together to resolve the adapter and build each path.
      Map<String, Object> properties = QueryExecutorUtil.requestProperties(
            _queryExecutor,
            hostRef,
            new String[] {
               STORAGE_DEVICE_INFO_PROPERTY,
               STORAGE_MULTIPATH_INFO_PROPERTY});

      if (properties.isEmpty()) {
         _logger.error(String.format("Cannot fetch '[%s, %s]' for '%s'",
               STORAGE_DEVICE_INFO_PROPERTY, STORAGE_MULTIPATH_INFO_PROPERTY,
               hostRef));
         return new AdapterStoragePath[0];
      }

      StorageDeviceInfo sdi = (StorageDeviceInfo) properties.get(STORAGE_DEVICE_INFO_PROPERTY);

      if (sdi == null) {
         _logger.error("StorageDeviceInfo for host [" + hostRef + "] is null");
         return new AdapterStoragePath[0];
      }

      MultipathStateInfo msi = (MultipathStateInfo) properties.get(STORAGE_MULTIPATH_INFO_PROPERTY);

      if (msi == null) {
         _logger.error("MultipathStateInfo for host [" + hostRef + "] is null");
         return new AdapterStoragePath[0];
      }

      HostStoragePropertyCache cache = new HostStoragePropertyCache(sdi, msi);

      // Resolves the plug-store topology adapter for the given bus adapter key; null means the key
      // matches no adapter in this host's topology.
      PlugStoreTopology.Adapter pstAdapter = cache.getPstAdapterFromHbaKey(adapterKey);

      // An unknown key is treated as a caller error and throws, unlike the missing-data cases
      // above that return an empty array; the message is looked up by key with the adapter key as
      // its parameter.
      if(pstAdapter == null) {
         _logger.error("Invalid adapterKey passed:[" + adapterKey + "]");
         String[] params = {adapterKey};
         throw new IllegalArgumentException(StorageStringUtil.getString("error.invalidAdapter", params));
      } else {
         // The plugins are copied out of the cache map into an array because isPathMasked takes an
         // array; their order follows the map's iteration.
         PlugStoreTopology.Plugin[] pstPluginsArray = cache.pstPlugins.values().toArray(
               new PlugStoreTopology.Plugin[cache.pstPlugins.size()]);

         List<AdapterStoragePath> dtos = new ArrayList<>();

         // An adapter whose path list is null or empty produces an empty result array.
         if (!ArrayUtils.isEmpty(pstAdapter.path)) {
            for(String pathKey: pstAdapter.path){
               // Masked paths are left out, so the result can be shorter than the adapter's path
               // list; for example an adapter with 4 paths of which 1 is masked yields 3 entries,
               // in path-list order.
               if(!StorageUtil.isPathMasked(pathKey, pstPluginsArray)) {
                  StoragePathData storagePathData = StorageUtil.buildStoragePathData(pathKey, cache);
                  dtos.add(AdapterStoragePath.newInstance(storagePathData));
               }
            }
         }
         return dtos.toArray(new AdapterStoragePath[dtos.size()]);
      }
   }

   /**
    * Fetches FCoE Configuration data
    */
   @ModelMetadata(
         type = "HostSystem",
         propertyNamespace = "storageadapter",
         property = "fcoeConfig")
   public FcoeConfigData getFcoeConfig(ManagedObjectReference hostRef,
                                              String fcoePnicName)
                                                    throws Exception {
      // The returned config keeps its defaults when the NIC is not found or has no FCoE
      // configuration, so those cases look the same to the caller.
      FcoeConfigData result = new FcoeConfigData();
      Map<String, Object> hostPnicResponse = QueryExecutorUtil
                                                   .requestProperties(
                                                         _queryExecutor,
                                                         hostRef,
                                                         new String[] {
                                                               HOST_PNIC_PROPERTY });
      // The property value itself is tested rather than map emptiness, so a failed fetch and an
      // absent value are handled alike.
      if (hostPnicResponse.get(HOST_PNIC_PROPERTY) == null) {
         _logger.error(String.format(
                                     "Cannot fetch '%s' for '%s'",
                                     HOST_PNIC_PROPERTY,
                                     hostRef));
         return result;
      } else {
         PhysicalNic[] physicalNics = (PhysicalNic[]) hostPnicResponse
                                                            .get(HOST_PNIC_PROPERTY);
         // Matching is by device name; the first NIC with that name and an FCoE configuration wins
         // and only its priority class is copied. A null fcoePnicName matches no NIC with a
         // non-null device name.
         for (PhysicalNic currentNic : physicalNics) {
            // Nic found and FCoE is enabled on it
            if (currentNic.device.equals(fcoePnicName) && currentNic.fcoeConfiguration != null) {
               result.priorityClass = currentNic.fcoeConfiguration.priorityClass;
               break;
            }
         }
         return result;
      }
   }

   /**
    * Fetches NetworkSettings for iSCSI adaper
    */
   @ModelMetadata(
         type = "HostSystem",
         propertyNamespace = "storageadapter",
         property = "networkSettings")
   public NetworkSettingsItem getNetworkSettings(ManagedObjectReference hostRef,
                                                 String iscsiAdapterKey)
                                                      throws Exception {
      // The adapter key travels as the parameter of the hostBusAdapter property; the response
      // value is read back under that same property name.
      Map<String, Object> propertyParams = new HashMap<String, Object>(1);
      propertyParams.put(HOST_BUS_ADAPTER_PROPERTY, iscsiAdapterKey);
      Map<String, Object> hbaResponse = QueryExecutorUtil.requestPropertiesWithParams(
                                                         _queryExecutor,
                                                         _querySpecBuilder,
                                                         hostRef,
                                                         new String[] { HOST_BUS_ADAPTER_PROPERTY },
                                                         propertyParams);
      HostBusAdapter hbaAdapter = (HostBusAdapter) hbaResponse
                                                          .get(HOST_BUS_ADAPTER_PROPERTY);
      // Both a missing adapter and a non-iSCSI adapter return null rather than an empty item, so
      // callers of this property must handle null.
      if (hbaAdapter == null) {
         _logger.error(String.format(
                                     "Can not fetch data for hba %s on host %s",
                                     iscsiAdapterKey,
                                     hostRef));
         return null;
         // check if it is of type InternetScsiHba
      } else if (!(hbaAdapter instanceof InternetScsiHba)) {
         _logger.error(String.format(
                                     "Hba %s is of type %s which is not compatible with %s on host %s",
                                     iscsiAdapterKey,
                                     hbaAdapter.getClass().getCanonicalName(),
                                     InternetScsiHba.class.getCanonicalName(),
                                     hostRef));
         return null;
      }

      // The downcast happens only after the instanceof check above, so it cannot throw here.
      InternetScsiHba iHbaAdapter = (InternetScsiHba) hbaAdapter;
      return NetworkSettingsItem.getInstance(iHbaAdapter);
   }

   /**
    * Bound to three container types; the relational constraint asks for HostSystem objects reached
    * from moRef through its host relation, fetching for each only the two properties the filter
    * needs.
    */
   @ModelMetadata(type = { "Datacenter", "Folder", "ClusterComputeResource" },
         propertyNamespace = "storageadapter",
         property = "getHostsApplicableForRescan")
   public ManagedObjectReference[] getHostsApplicableForRescan(
         ManagedObjectReference moRef) throws Exception {
      List<ManagedObjectReference> hostRefs = new ArrayList<>();
      // A null container yields an empty array rather than null, as do the error path and a
      // container with no qualifying hosts.
      if (moRef == null) {
         return hostRefs.toArray(new ManagedObjectReference[hostRefs.size()]);
      }

      // Hosts related to the given container object
      RelationalConstraint hostsOfAContainer = QueryUtil.createRelationalConstraint(
            "host",
            QueryUtil.createObjectIdentityConstraint(moRef),
            true,
            HostSystem.class.getSimpleName());

      ResultSet resultSet = _queryExecutor.getData(_querySpecBuilder
            .buildQuerySpec(hostsOfAContainer, new String[] {
                  HOST_RUNTIME_CONNECTION_STATE_PROPERTY,
                  HOST_PRIVILEGES_PROPERTY
            }));

      // Any query error empties the whole result, even if some items were returned alongside it.
      if (resultSet.error != null) {
         _logger.error(String.format("Error occurred while fetching data about hosts under %s",
               moRef), resultSet.error);
         return hostRefs.toArray(new ManagedObjectReference[hostRefs.size()]);
      }

      for (ResultItem item : resultSet.items) {
         Map<String, Object> properties = QueryExecutorUtil.mapPropertyNamesToValues(
               item.properties);
         // A host qualifies only when it is connected and its granted privileges include the
         // storage configuration privilege; a connected host lacking the privilege, or a
         // disconnected host holding it, is left out.
         boolean isHostConnected = properties.get(HOST_RUNTIME_CONNECTION_STATE_PROPERTY).equals(
               HostSystem.ConnectionState.connected);
         List hostPrivileges = Arrays.asList((String[]) properties.get(HOST_PRIVILEGES_PROPERTY));
         boolean neededPrivilegeMet = hostPrivileges.contains(HOST_STORAGE_PRIVILEGE);

         if (isHostConnected && neededPrivilegeMet) {
            // Each item's resource object is cast to a managed object reference and returned as
            // is, in result-set order.
            hostRefs.add((ManagedObjectReference) item.resourceObject);
         }
      }

      return hostRefs.toArray(new ManagedObjectReference[hostRefs.size()]);
   }

   /**
    * Returns the list of controllers for specific adapter
    * @param hostRef host reference
    * @param nvmeAdapterKey specific adapter key
    * @return the list of connected controllers for specific adapter
    */
   @ModelMetadata(
         type = "HostSystem",
         propertyNamespace = "storageadapter",
         property = "nvmeControllers")
   public HostNvmeControllerData[] getNvmeControllers(ManagedObjectReference hostRef, String nvmeAdapterKey) throws Exception {
      // An empty array, not null, is returned when the topology interface cannot be found for any
      // reason.
      HostNvmeControllerData[] result = new HostNvmeControllerData[0];
      NvmeTopology.Interface nvmeTopologyInterface = getNvmeTopologyInterface(hostRef, nvmeAdapterKey);

      if (nvmeTopologyInterface == null) {
         _logger.error("NVME topology interface is null.");
         return result;
      }

      // Each connected controller becomes one DTO tagged with the interface's adapter key; if the
      // interface reports no controllers the initial empty array is returned.
      List<HostNvmeControllerData> controllers = new ArrayList<>();
      if (nvmeTopologyInterface.getConnectedController() != null) {
         for (NvmeController controller : nvmeTopologyInterface.getConnectedController()) {
            HostNvmeControllerData controllerData = new HostNvmeControllerData();
            controllerData.adapter = nvmeTopologyInterface.getAdapter();
            controllerData.name = controller.getName();
            controllerData.controllerNumber = controller.getControllerNumber();
            controllerData.subsystemNQN = controller.getSubnqn();
            controllerData.transportType = controller.getTransportType();
            controllerData.fusedOperationSupported = controller.isFusedOperationSupported();
            controllerData.model = controller.getModel();
            controllerData.firmwareVersion = controller.getFirmwareVersion();
            controllerData.serialNumber = controller.getSerialNumber();
            controllers.add(controllerData);
         }
         result = controllers.toArray(new HostNvmeControllerData[controllers.size()]);
      }

      return result;
   }

   /**
    * Returns the list of namespaces for specific adapter
    * @param hostRef host reference
    * @param nvmeAdapterKey specific adapter key
    * @return the list of namespaces for specific adapter
    */
   @ModelMetadata(
         type = "HostSystem",
         propertyNamespace = "storageadapter",
         property = "nvmeNamespaces")
   public HostNvmeNamespaceData[] getNvmeNamespaces(ManagedObjectReference hostRef, String nvmeAdapterKey) throws Exception {
      HostNvmeNamespaceData[] result = new HostNvmeNamespaceData[0];
      NvmeTopology.Interface nvmeTopologyInterface = getNvmeTopologyInterface(hostRef, nvmeAdapterKey);

      if (nvmeTopologyInterface == null) {
         _logger.error("NVME topology interface is null.");
         return result;
      }

      // Namespaces are keyed by name because one namespace can be attached through several
      // controllers; a later controller's entry replaces an earlier one of the same name. For
      // example two controllers both attaching namespace A, one also attaching B, give two
      // entries, in HashMap order rather than controller order.
      HashMap<String, HostNvmeNamespaceData> namespaces = new HashMap<>();
      NvmeController[] controllers = nvmeTopologyInterface.getConnectedController();
      if (controllers != null) {
         for (NvmeController controller: controllers) {
            if (controller.getAttachedNamespace() != null) {
               for (NvmeNamespace namespace: controller.getAttachedNamespace()) {
                  HostNvmeNamespaceData namespaceData = new HostNvmeNamespaceData();
                  namespaceData.adapter = nvmeTopologyInterface.getAdapter();
                  namespaceData.name = namespace.getName();
                  namespaceData.blockSize = namespace.getBlockSize();
                  namespaceData.capacityInBlocks = namespace.getCapacityInBlocks();
                  namespaces.put(namespaceData.name, namespaceData);
               }
            }
         }
      }
      // Use map to avoid duplication
      result = namespaces.values().toArray(new HostNvmeNamespaceData[namespaces.size()]);
      return result;
   }

   /**
    * Returns the list of Rdma devices
    * @param hostRef host reference
    * @return the list of Rdma devices
    */
   @ModelMetadata(
         type = "HostSystem",
         propertyNamespace = "storageadapter",
         property = "freeRdmaDevices")
   public RdmaDeviceData[] getFreeRdmaDevices(ManagedObjectReference hostRef) throws Exception {
      // An empty array, not null, is returned on every failure path.
      RdmaDeviceData[] result = new RdmaDeviceData[0];

      if (hostRef == null) {
         _logger.error("Host is null.");
         return result;
      }

      // Both properties come from one request; the device info is checked first because its bus
      // adapters decide which RDMA devices count as used.
      Map<String, Object> properties = QueryExecutorUtil.requestProperties(_queryExecutor, hostRef,
                 new String[] { RDMA_ADAPTERS_PROPERTY, STORAGE_DEVICE_INFO_PROPERTY});
      StorageDeviceInfo storageDeviceInfo = (StorageDeviceInfo) properties.get(STORAGE_DEVICE_INFO_PROPERTY);

      if (storageDeviceInfo == null) {
         _logger.error(String.format("Cannot fetch '%s' for '%s'", STORAGE_DEVICE_INFO_PROPERTY, hostRef));
         return result;
      }

      RdmaDevice[] rdmaDevices = (RdmaDevice[]) properties.get(RDMA_ADAPTERS_PROPERTY);

      if (rdmaDevices == null) {
         _logger.error(String.format("Cannot fetch '%s' for '%s'", RDMA_ADAPTERS_PROPERTY, hostRef));
         return result;
      }

      // If the device info carries no bus adapters, buildFreeRdmaDevices returns an empty list, so
      // then no device is reported as free.
      List<RdmaDeviceData> freeDevices = buildFreeRdmaDevices(storageDeviceInfo.hostBusAdapter, rdmaDevices);
      result = freeDevices.toArray(new RdmaDeviceData[freeDevices.size()]);

      return result;
   }

   /**
    * Scans the topology's interfaces for the first whose adapter key equals nvmeAdapterKey;
    * returns null when none match or the topology lists no interfaces.
    */
   private NvmeTopology.Interface getNvmTopology(NvmeTopology nvmeTopology, String nvmeAdapterKey) {
      NvmeTopology.Interface nvmeTopologyInrface = null;
      if (nvmeTopology.getAdapter() != null) {
         for (NvmeTopology.Interface nvmeInterface : nvmeTopology.getAdapter()) {
            if (nvmeInterface.getAdapter() != null && nvmeInterface.getAdapter().equals(nvmeAdapterKey)) {
               nvmeTopologyInrface = nvmeInterface;
               break;
            }
         }
      }
      return nvmeTopologyInrface;
   }

   /**
    * Builds an array of StorageAdapterData objects for each
    * HostBusAdapter in hostBusAdapters array. The topology counts from
    * adaptersCountData are matched to the adapters by adapter key.
    * @param hostBusAdapters the host bus adapters of the host
    * @param adaptersCountData the topology counts of the adapters
    * @return the adapter data, one element per host bus adapter
    */
   private StorageAdapterData[] buildAdapters(HostBusAdapter[] hostBusAdapters,
         StorageAdapterTopologyCountData[] adaptersCountData) {

      // The output is index-aligned with the input: element i of the result is built from bus
      // adapter i, so its length always equals the number of bus adapters.
      StorageAdapterData[] adapters = new StorageAdapterData[hostBusAdapters.length];

      HashMap<String, StorageAdapterTopologyCountData> adaptersCountsByKey =
            new HashMap<String, StorageAdapterTopologyCountData>();

      // First turn the array with adapters topology counts (numberOfTargets,
      // numberOfDevices, numberOfPaths) into a dictionary so that we can get
      // the counts by the adapter's key
      if (adaptersCountData != null) {
         // Count entries are indexed by adapter key; if two entries share a key, the later one
         // wins.
         for (StorageAdapterTopologyCountData countData : adaptersCountData) {
            adaptersCountsByKey.put(countData.adapterKey, countData);
         }
      }

      for (int i = 0; i < hostBusAdapters.length; i++) {
         HostBusAdapter hba = hostBusAdapters[i];

         adapters[i] = createAdapterData(hba);

         // Fill in the 3 numbers
         StorageAdapterTopologyCountData countData = adaptersCountsByKey.get(adapters[i].key);

         // An adapter without a count entry keeps the DTO's default values for the three counts.
         if (countData != null) {
            adapters[i].numberOfTargets = countData.numberOfTargets;
            adapters[i].numberOfDevices = countData.numberOfDevices;
            adapters[i].numberOfPaths = countData.numberOfPaths;
         }
      }
      return adapters;
   }

   /**
    * Picks the DTO subclass from the adapter: iSCSI is chosen by the computed adapter type, Fibre
    * Channel and RDMA by the runtime class, with FCoE split from plain FC by type. Fields common
    * to every adapter are filled after the branch, so each subclass gets them.
    */
   private StorageAdapterData createAdapterData(HostBusAdapter hba) {
      StorageAdapterData adapterData = null;
      StorageAdapterType adapterType = StorageAdapterType.getType(hba);

      if (StorageAdapterType.ISCSI.equals(adapterType)) {
         IscsiStorageAdapterData iscsiStorageAdapterData = new IscsiStorageAdapterData();
         InternetScsiHba iscsiHba = (InternetScsiHba)hba;

         IscsiStorageAdapterData.populateIscsiStorageAdapterData(iscsiStorageAdapterData, iscsiHba);

         adapterData = iscsiStorageAdapterData;
      } else if (hba instanceof FibreChannelHba) {
         FibreChannelStorageAdapterData specificData = null;

         // Distinguish if the adapter is FC over Ethernet or plain FC
         if (StorageAdapterType.FCOE.equals(adapterType)) {
            FibreChannelOverEthernetStorageAdapterData fcoeAdapterData =
                  new FibreChannelOverEthernetStorageAdapterData();
            FibreChannelOverEthernetHba fcoeHba = (FibreChannelOverEthernetHba) hba;

            fcoeAdapterData.isMarkedForRemoval = fcoeHba.markedForRemoval;
            fcoeAdapterData.underlyingNic = fcoeHba.underlyingNic;
            fcoeAdapterData.linkInfo = fcoeHba.linkInfo;

            specificData = fcoeAdapterData;
         } else {
            specificData = new FibreChannelStorageAdapterData();
         }

         // The Fibre Channel cast comes after the FCoE split so the World Wide Name formatting
         // below serves both the FC and the FCoE DTO.
         FibreChannelHba fcHba = (FibreChannelHba)hba;

         // For FibreChannelStorageAdapterData and FibreChannelOverEthernetStorageAdapterData
         specificData.formattedNodeWorldWideName = H5StorageUtil.formatWWPN(fcHba.nodeWorldWideName);
         specificData.formattedPortWorldWideName = H5StorageUtil.formatWWPN(fcHba.portWorldWideName);

         adapterData = specificData;
      } else if (hba instanceof RdmaHba) {
         RdmaStorageAdapterData rdmaStorageAdapterData = new RdmaStorageAdapterData();
         RdmaHba rdmaHba = (RdmaHba)hba;
         rdmaStorageAdapterData.associatedRdmaDevice = rdmaHba.associatedRdmaDevice;
         adapterData = rdmaStorageAdapterData;
      } else {
         // Any other adapter kind gets the base DTO, carrying only the common fields.
         adapterData = new StorageAdapterData();
      }

      // Common fields are written after the type-specific ones and do not overlap them; the stored
      // type is the computed adapter type, not the runtime class name.
      adapterData.key = hba.key;
      adapterData.device = hba.device;
      adapterData.status = hba.status;
      adapterData.model = hba.model;
      adapterData.type = adapterType;
      adapterData.storageProtocol = hba.storageProtocol;
      adapterData.identifier = H5StorageUtil.formatHostStorageAdapterIdentifier(hba);

      return adapterData;
   }

   /**
    * There is a concept of a "free" Rdma device, if there is no {@link com.vmware.vim.binding.vim.host.RdmaHba}
    * which uses this device.
    * @param hostBusAdapters the host bus adapters of the host
    * @param rdmaDevices the Rdma devices of the host
    * @return list of {@link RdmaDeviceData} objects representing free Rdma Devices
    */
   private List<RdmaDeviceData> buildFreeRdmaDevices(HostBusAdapter[] hostBusAdapters,
                                                     RdmaDevice[] rdmaDevices) {
      // A device is free when no RdmaHba names it as associatedRdmaDevice; for devices A and B
      // with one RdmaHba pointing at A, only B is returned.
      List<RdmaDeviceData> freeRdmaDevices = new ArrayList<>();

      // A null device list or a null adapter list both give an empty list.
      if (rdmaDevices == null || hostBusAdapters == null) {
         return freeRdmaDevices;
      }

      for (RdmaDevice device : rdmaDevices) {
         boolean isDeviceInUse = false;
         for (HostBusAdapter adapter : hostBusAdapters) {
            // Only RDMA adapters can claim a device, so every other adapter kind is skipped.
            if (adapter instanceof RdmaHba) {
               RdmaHba hba = (RdmaHba)adapter;
               if (hba.associatedRdmaDevice != null && hba.associatedRdmaDevice.equals(device.device)) {
                  isDeviceInUse = true;
                  break;
               }
            }
         }

         if (!isDeviceInUse) {
            RdmaDeviceData rdmaDevice = new RdmaDeviceData();
            rdmaDevice.device = device.getDevice();
            // The display name joins the device and its description with a slash; device A with
            // description D gives "A/D".
            rdmaDevice.deviceName = String.format("%s/%s", rdmaDevice.device, device.getDescription());
            freeRdmaDevices.add(rdmaDevice);
         }
      }

      return freeRdmaDevices;
   }

   /**
    * This method returns nvme topology interface.
    * @param hostRef host reference
    * @param nvmeAdapterKey specific adapter key
    * @return nvme topology interface.
    */
   private NvmeTopology.Interface getNvmeTopologyInterface(ManagedObjectReference hostRef, String nvmeAdapterKey) throws Exception {
      // Each guard returns null, which both public NVMe methods turn into an empty array after
      // logging.
      if (hostRef == null) {
          _logger.error("Host is null.");
          return null;
      }

      if ((nvmeAdapterKey == null) || nvmeAdapterKey.isEmpty()) {
          _logger.error("Adapter is null or empty.");
          return null;
      }

      // Only the NVMe topology path is requested, not the whole storage device info.
      Map<String, Object> properties = QueryExecutorUtil.requestProperties(_queryExecutor, hostRef,
                                       new String[] { NVME_TOPOLOGY_PROPERTY });
      NvmeTopology nvmeTopology = (NvmeTopology) properties.get(NVME_TOPOLOGY_PROPERTY);
      if (nvmeTopology == null) {
          _logger.error(String.format("Cannot fetch '%s' for '%s'", NVME_TOPOLOGY_PROPERTY, hostRef));
          return null;
      }

      NvmeTopology.Interface nvmeTopologyInterface = getNvmTopology(nvmeTopology, nvmeAdapterKey);
      return nvmeTopologyInterface;
   }

}
