package com.vmware.vsphere.client.h5.storage.impl.datastore;

import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.util.Version;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.h5.storage.data.datastore.reclamation.DatastoreData;
import com.vmware.vsphere.client.h5.storage.data.datastore.reclamation.ReclamationOptionsData;
import com.vmware.vsphere.client.h5.storage.spec.QueryReclamationOptionsSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider for the Datastore Space Reclamation operation.
 */
public class DatastoreReclamationPropertyProvider implements PropertyProviderBean {

   // If there are multiple datastores selected, the priority and bandwidth are not populated
   // so the defaults are used even though there might be hosts that don't support them.
   private static final String DEFAULT_UNMAP_PRIORITY = "low";

   public DatastoreReclamationPropertyProvider(QueryServiceFactory queryServiceFactory) {
      _queryService = queryServiceFactory.getQueryService();
   }

   @ModelMetadata(type = "Datastore", propertyNamespace = "datastore", property = "reclamationOptionsData")
   public ReclamationOptionsData getReclamationOptionsData(ManagedObjectReference moRef,
         QueryReclamationOptionsSpec spec) throws Exception {
      // A missing spec or an empty selection yields no data rather than an error.
      if (spec == null || ArrayUtils.isEmpty(spec.datastores)) {
         return null;
      }

      List<DatastoreProps> datastoreProps = getDatastoreProperties(spec.datastores);
      // Build hosts set
      Set<ManagedObjectReference> allMountedHosts = new HashSet<ManagedObjectReference>();
      for (DatastoreProps dsProps : datastoreProps) {
         allMountedHosts.addAll(dsProps.mountedHosts);
      }

      // With no mounted host at all, nothing can be offered, so null is returned after logging.
      if (allMountedHosts.isEmpty()) {
         _logger.error("No mounted hosts found.");
         return null;
      }

      Map<ManagedObjectReference, Map<String, Object>> hostProperties;
      hostProperties = QueryServiceUtil.queryPropertiesForMultipleObjects(_queryService,
            allMountedHosts,
            new String[] {
               HOST_CONNECTION_STATE_PROPERTY,
               "grantedPrivileges",
               HOST_VERSION_PROPERTY,
               HOST_UNMAP_METHOD_CAPABILITY_PROPERTY,
               HOST_ULTRA_LOW_FIXED_UNMAP_SUPPORTED_PROPERTY
            }
         );

      ReclamationOptionsData result = new ReclamationOptionsData();
      result.datastoresData = getConnectedHostsForDatastores(datastoreProps, hostProperties);

      // This must run after datastoresData is set, because it reads each connectedHost.
      populateSupportedReclamationMethods(result, hostProperties);

      // The config option is only queried when fixed is supported. Otherwise vmfsConfigOption
      // stays null and the default bandwidth spec below comes out null.
      if (result.fixedReclamationSupported) {
         populateVmfsConfigOptions(result, hostProperties);
         if (result.vmfsConfigOption == null || result.vmfsConfigOption.unmapBandwidthFixedValue == null) {
            // Without VMFS Config option we can't perform any kind of reclamation operations.
            result.fixedReclamationSupported = false;
            result.dynamicReclamationSupported = false;
         }
      }

      // Priority and bandwidth were only fetched for a single datastore, so index 0 is the only
      // entry that can hold them.
      if (result.datastoresData.length == 1) {
         // For a single datastore we populate the priority and bandwidth with the value
         // we get from the DS. For multiple selection we leave the values to be default
         // since there might be different values on these hosts.
         result.reclamationPriority = datastoreProps.get(0).unmapPriority;
         result.unmapBandwidthSpec = datastoreProps.get(0).unmapBandwidthSpec;
         // A priority other than none with no stored bandwidth spec gets the default fixed spec.
         // This is null when no config option was read.
         if (result.reclamationPriority != null
               && !VmfsVolume.UnmapPriority.none.toString().equals(result.reclamationPriority)
               && result.unmapBandwidthSpec == null) {
            result.unmapBandwidthSpec = getDefaultUnmapBandwidthSpec(result.vmfsConfigOption);
         }
      } else {
         // For several datastores, the values stored on each datastore are ignored and the
         // defaults are always used.
         result.reclamationPriority = DEFAULT_UNMAP_PRIORITY;
         result.unmapBandwidthSpec = getDefaultUnmapBandwidthSpec(result.vmfsConfigOption);
      }

      return result;
   }

   /**
    * @param configOption
    * @return Creates a default UnmapBandwidthSpec from the ConfigOption data.
    */
   private VmfsVolume.UnmapBandwidthSpec getDefaultUnmapBandwidthSpec(VmfsVolume.ConfigOption configOption) {
      // Without a fixed-value option no spec can be built, so callers may receive null.
      if (configOption == null || configOption.unmapBandwidthFixedValue == null) {
         return null;
      }

      VmfsVolume.UnmapBandwidthSpec spec = new VmfsVolume.UnmapBandwidthSpec();
      // The policy is always fixed. Dynamic min and max are copied only when the config option
      // provides them.
      spec.policy = Capability.UnmapMethodSupported.fixed.toString();
      spec.fixedValue = configOption.unmapBandwidthFixedValue.defaultValue;
      if (configOption.unmapBandwidthDynamicMax != null) {
         spec.dynamicMax = configOption.unmapBandwidthDynamicMax.defaultValue;
      }
      if (configOption.unmapBandwidthDynamicMin != null) {
         spec.dynamicMin = configOption.unmapBandwidthDynamicMin.defaultValue;
      }

      return spec;
   }

   /**
    * Populated VmfsConfigOption field in {@link ReclamationOptionsData}
    * from the connected host with lowest version.
    */
   private void populateVmfsConfigOptions(ReclamationOptionsData reclamationOptionsData,
         Map<ManagedObjectReference, Map<String, Object>> hostProperties) throws Exception {
      Version lowestHostVersionAvailable = null;
      ManagedObjectReference lowestHost = null;
      // Across all datastores, this picks the lowest-versioned host among those already chosen per
      // datastore. On equal versions the first one seen is kept.
      for (DatastoreData datastoreData : reclamationOptionsData.datastoresData) {
         if (datastoreData.connectedHost != null) {
            // connectedHost only ever holds hosts that have an entry in hostProperties, so this
            // get does not return null.
            String version = (String) hostProperties.get(datastoreData.connectedHost).get(HOST_VERSION_PROPERTY);
            Version esxVersion = new Version(version);
            if (lowestHostVersionAvailable == null
                  || esxVersion.compareTo(lowestHostVersionAvailable) < 0) {
               lowestHost = datastoreData.connectedHost;
               lowestHostVersionAvailable = esxVersion;
            }
         }
      }

      if (lowestHost == null) {
         _logger.error("No connected host found.");
         return;
      }

      // Read host's VmfsConfigOption
      ManagedObjectReference storageSystemRef = (ManagedObjectReference) QueryServiceUtil.queryProperty(_queryService,
            lowestHost,
            HOST_STORAGE_SYSTEM);

      if (storageSystemRef == null) {
         _logger.error("Failed to retrieve StorageSystem for host " + lowestHost.toString());
         return;
      }

      StorageSystem storageSystem = (StorageSystem) ManagedObjectUtil.getManagedObject(storageSystemRef);
      // This is a call to the host's storage system. Only the first returned option is used.
      VmfsVolume.ConfigOption[] configOptions = storageSystem.queryVmfsConfigOption();
      if (!ArrayUtils.isEmpty(configOptions)) {
         // We need just one config option, any connected host would do.
         reclamationOptionsData.vmfsConfigOption = configOptions[0];
      }
   }

   /**
    * Determines which unmap capabilities are supported by the connected hosts.
    * When invoked unmap capabilities will be checked on all connected hosts and
    * relevant flags will be disabled if at least one host doesn't support them.
    * @param reclamationOptionsData
    * @param hostProperties
    */
   private void populateSupportedReclamationMethods(ReclamationOptionsData reclamationOptionsData,
         Map<ManagedObjectReference, Map<String, Object>> hostProperties) {
      // Both flags start true and are only ever cleared, so one limiting host restricts the whole
      // selection. For example, if one host reports fixed and another dynamic, fixed stays true
      // and dynamic ends false.
      reclamationOptionsData.fixedReclamationSupported = true;
      reclamationOptionsData.dynamicReclamationSupported = true;
      boolean fixedHostSeen = false;
      for (DatastoreData datastoreData : reclamationOptionsData.datastoresData) {
         // After the first datastore without a chosen host, the loop stops, so the remaining
         // datastores are not inspected.
         if (datastoreData.connectedHost == null) {
            // We can't offer any reclamation capability for disconnected hosts
            reclamationOptionsData.fixedReclamationSupported = false;
            reclamationOptionsData.dynamicReclamationSupported = false;
            reclamationOptionsData.ultralowFixedUnmapSupported = false;
            _logger.error("No connected host for datastore: " + datastoreData.datastore.toString());
            break;
         }

         // This lookup cannot miss, because the only hosts chosen as connectedHost are ones that
         // have an entry in hostProperties. A null capability is treated like priority-only.
         String supportedUnmapMethod = (String) hostProperties.get(datastoreData.connectedHost).get(HOST_UNMAP_METHOD_CAPABILITY_PROPERTY);
         if (supportedUnmapMethod == null
               || Capability.UnmapMethodSupported.priority.toString().equals(supportedUnmapMethod)) {
            // We can disable both fixed and dynamic methods if priority unmap is supported
            // fixed is a superset of priority and dynamic is a superset of fixed
            reclamationOptionsData.fixedReclamationSupported = false;
            reclamationOptionsData.dynamicReclamationSupported = false;
            reclamationOptionsData.ultralowFixedUnmapSupported = false;
            break;
         }

         // ultralowFixedUnmapSupported is only assigned here or cleared above. A host reporting
         // dynamic leaves it unchanged.
         if (Capability.UnmapMethodSupported.fixed.toString().equals(supportedUnmapMethod)) {
            // We can disable just dynamic reclamation if we only support fixed
            reclamationOptionsData.dynamicReclamationSupported = false;
            // Also check if ultraLow fixed is supported
            reclamationOptionsData.ultralowFixedUnmapSupported = (!fixedHostSeen || reclamationOptionsData.ultralowFixedUnmapSupported)
                  && Boolean.TRUE.equals(hostProperties.get(datastoreData.connectedHost).get(HOST_ULTRA_LOW_FIXED_UNMAP_SUPPORTED_PROPERTY));
            fixedHostSeen = true;
         }
      }
   }

   /**
    * For each datastore picks the connected mounted host with storage privileges
    * that has the lowest version.
    * @param datastores
    * @param hostProperties
    */
   private DatastoreData[] getConnectedHostsForDatastores(List<DatastoreProps> datastores,
         Map<ManagedObjectReference, Map<String, Object>> hostProperties) {
      DatastoreData[] datastoreData = new DatastoreData[datastores.size()];

      // One entry per datastore, in input order. The chosen host must be connected, have
      // properties, and grant Host.Config.Storage.
      for (int i = 0; i < datastoreData.length; i++) {
         datastoreData[i] = new DatastoreData();
         datastoreData[i].datastore = datastores.get(i).dsRef;
         datastoreData[i].datastoreUuid = datastores.get(i).uuid;
         Version lowestHostVersionAvailable = null;
         for (ManagedObjectReference mountedHost : datastores.get(i).mountedHosts) {
            Map<String, Object> mountedHostProps = hostProperties.get(mountedHost);
            if (mountedHost == null
                  || mountedHostProps == null
                  || mountedHostProps.get(HOST_CONNECTION_STATE_PROPERTY) != HostSystem.ConnectionState.connected) {
               continue;
            }

            String[] grantedPrivileges = (String[]) mountedHostProps.get("grantedPrivileges");
            if (grantedPrivileges == null
                  || !AuthorizationUtil.isPrivilegeGranted(HOST_CONFIG_STORAGE_PRIVILEGE, grantedPrivileges)) {
               continue;
            }

            String version = (String) mountedHostProps.get(HOST_VERSION_PROPERTY);
            Version esxVersion = new Version(version);
            // The comparison is strict, so on equal versions the host that comes first in mount
            // order is kept. If no host qualifies, connectedHost stays null.
            if (lowestHostVersionAvailable == null
                  || esxVersion.compareTo(lowestHostVersionAvailable) < 0) {
               datastoreData[i].connectedHost = mountedHost;
               lowestHostVersionAvailable = esxVersion;
            }
         }
      }

      return datastoreData;
   }

   private List<DatastoreProps> getDatastoreProperties(
         ManagedObjectReference[] datastores) throws Exception {
      // Fetch the host mount and the unmap priority for the currently selected datastores
      String hostMountProp = HOST_MOUNT_PROPERTY;
      String[] propertiesToRetrieve;
      // Requesting fewer properties for a multi-selection leaves unmapPriority and
      // unmapBandwidthSpec null on every entry.
      if (datastores.length == 1) {
         // If we are viewing only one datastore we wil also populate priority and bandwidth spec.
         // If the selected datastores are more than one we leave these values unset since they are
         // using different priorities and bandwidths on different hosts and we always going to use the defaults.
         propertiesToRetrieve = new String[] { hostMountProp, DS_UUID_PROPERTY, DS_UNMAP_PRIORITY_PROPERTY, DS_UNMAP_BANDWIDTH_PROPERTY };
      } else {
         propertiesToRetrieve = new String[] { hostMountProp, DS_UUID_PROPERTY };
      }
      Map<ManagedObjectReference, Map<String, Object>> dsProperties;
      dsProperties = QueryServiceUtil.queryPropertiesForMultipleObjects(_queryService,
                                                 Arrays.asList(datastores),
                                                 propertiesToRetrieve
                                                );
      List<DatastoreProps> result = new ArrayList<DatastoreProps>();
      for (ManagedObjectReference dsRef : datastores) {

         DatastoreProps datastoreData = new DatastoreProps();
         datastoreData.dsRef = dsRef;
         datastoreData.mountedHosts = new ArrayList<ManagedObjectReference>();

         // The entry is added before the property checks, so the list keeps the order and length
         // of the input array. Callers index it in parallel with datastoresData.
         result.add(datastoreData);

         // A datastore with no returned properties keeps a null uuid and an empty mountedHosts.
         // Its DatastoreData then gets no connectedHost, which turns off all reclamation methods.
         if (!dsProperties.containsKey(dsRef)) {
            // Objects without properties are still included in the result
            continue;
         }

         datastoreData.unmapPriority = (String) dsProperties.get(dsRef).get(DS_UNMAP_PRIORITY_PROPERTY);
         datastoreData.uuid = (String) dsProperties.get(dsRef).get(DS_UUID_PROPERTY);
         datastoreData.unmapBandwidthSpec = (VmfsVolume.UnmapBandwidthSpec) dsProperties.get(dsRef)
                  .get(DS_UNMAP_BANDWIDTH_PROPERTY);

         Datastore.HostMount[] hostMounts = (Datastore.HostMount[]) dsProperties.get(dsRef).get(hostMountProp);
         // A missing hostMount array leaves mountedHosts empty rather than failing.
         if (hostMounts == null) {
            continue;
         }
         for (Datastore.HostMount hostMount : hostMounts) {
            // A mount whose mounted flag is unset still counts as mounted. Only an explicit false,
            // or a null entry, excludes the host.
            if (hostMount != null
                  && (hostMount.mountInfo.mounted == null || // If property is unset the data is still valid
                  Boolean.TRUE.equals(hostMount.mountInfo.mounted))) {
               datastoreData.mountedHosts.add(hostMount.key);
            }
         }
      }

      return result;
   }

   private static final String HOST_MOUNT_PROPERTY = "hostMount";
   private static final String DS_UNMAP_PRIORITY_PROPERTY = "info.vmfs.unmapPriority";
   private static final String DS_UNMAP_BANDWIDTH_PROPERTY = "info.vmfs.unmapBandwidthSpec";
   private static final String DS_UUID_PROPERTY = "info.vmfs.uuid";
   private static final String HOST_UNMAP_METHOD_CAPABILITY_PROPERTY = "capability.unmapMethodSupported";
   private static final String HOST_ULTRA_LOW_FIXED_UNMAP_SUPPORTED_PROPERTY = "capability.ultralowFixedUnmapSupported";
   private static final String HOST_CONNECTION_STATE_PROPERTY = "runtime.connectionState";
   private static final String HOST_VERSION_PROPERTY = "config.product.version";
   private static final String HOST_STORAGE_SYSTEM = "storageSystem";
   /**
    * This is held as an array because the privilege check takes an array of names.
    */
   private static final String[] HOST_CONFIG_STORAGE_PRIVILEGE = { "Host.Config.Storage" };

   private final QueryService _queryService;
   private static final Log _logger = LogFactory.getLog(DatastoreReclamationPropertyProvider.class);

   private static class DatastoreProps {
      public ManagedObjectReference dsRef;
      public List<ManagedObjectReference> mountedHosts;
      public VmfsVolume.UnmapBandwidthSpec unmapBandwidthSpec;
      public String unmapPriority;
      public String uuid;
   }
}
