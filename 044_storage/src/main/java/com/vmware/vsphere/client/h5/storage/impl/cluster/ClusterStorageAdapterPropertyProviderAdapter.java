/*
 * Supplies two computed properties for cluster objects to the data service: a per-host overview
 * (name, icon, labels, datastore count) and per-host storage counts (devices, adapters, targets,
 * paths) taken from each host's storage device info. The constructor registers the adapter for the
 * cluster type, and getProperties then walks each requested object. For a cluster reference it
 * runs one query per requested property, selecting the hosts whose parent equals that cluster.
 * Each query's rows become HostAdapterData entries wrapped in one
 * ClusterStorageAdaptersOverviewData value. The only state shared across calls is the query
 * service and the static map from each provided property to the host properties it fetches.
 */
package com.vmware.vsphere.client.h5.storage.impl.cluster;

import com.google.common.collect.ImmutableMap;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.MultipathInfo;
import com.vmware.vim.binding.vim.host.MultipathInfo.LogicalUnit;
import com.vmware.vim.binding.vim.host.MultipathInfo.Path;
import com.vmware.vim.binding.vim.host.MultipathInfo.PathState;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vsphere.client.h5.storage.data.cluster.ClusterStorageAdaptersOverviewData;
import com.vmware.vsphere.client.h5.storage.data.cluster.ClusterStorageAdaptersOverviewData.HostAdapterData;
import com.vmware.vsphere.client.h5.storage.data.cluster.ClusterStorageAdaptersOverviewData.StatusCountData;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.h5.storage.util.internal.StorageStringUtil;
import com.vmware.vsphere.client.storage.adapters.StorageAdapterTopologyCountData;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterStorageAdapterPropertyProviderAdapter implements PropertyProviderAdapter {
   private static final String CLUSTER_STORAGE_ADAPTERS_OVERVIEW = "clusterStorageAdaptersOverview";
   private static final String CLUSTER_STORAGE_ADAPTERS_DEVICE_INFO = "clusterStorageAdaptersDeviceInfo";
   private static final String STORAGE_DEVICE_INFO_PROPERTY = "config/storageDevice";
   private static final String NUMBER_OF_DATASTORES = "datastore/length";
   private static final String PARENT_PROPERTY = "parent";
   private static final String NAME_PROPERTY = "name";
   private static final String ICON_PROPERTY = "primaryIconId";
   private static final String LABEL_IDS_PROPERTY = "labelIds";

   /**
    * Maps each provided property to the host properties its query selects.
    * getClusterStorageAdaptersResultSet looks up its select list here, so any property added to
    * getProvidedTypeInfos needs a matching entry.
    */
   private static final Map<String, List<String>> propertyToBasePropertyMap =
         ImmutableMap.of(CLUSTER_STORAGE_ADAPTERS_OVERVIEW, Arrays.asList(NAME_PROPERTY,
               NUMBER_OF_DATASTORES, ICON_PROPERTY, LABEL_IDS_PROPERTY),
               CLUSTER_STORAGE_ADAPTERS_DEVICE_INFO,
               Arrays.asList(STORAGE_DEVICE_INFO_PROPERTY));

   private final QueryService _queryService;

   public ClusterStorageAdapterPropertyProviderAdapter(
         QueryServiceFactory queryServiceFactory, DataServiceExtensionRegistry registry) {
      // The query service is assigned before registration, so a request routed to this adapter
      // once it is registered finds the field already set.
      this._queryService = queryServiceFactory.getQueryService();
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Returns one ResultItem per requested object, in request order. Objects that are not clusters
    * still get an item, with an empty properties array. A null request yields a ResultSet whose
    * items are left unset.
    */
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      ResultSet resultSet = new ResultSet();
      if (propertyRequest == null) {
         return resultSet;
      }
      List<ResultItem> resultItems = new ArrayList<ResultItem>();
      for (Object sourceObject : propertyRequest.objects) {
         ResultItem resultItem = new ResultItem();
         resultItem.resourceObject = sourceObject;
         resultItem.properties = computePropertyValues(sourceObject, propertyRequest);
         resultItems.add(resultItem);
      }
      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
      return resultSet;
   }

   private static TypeInfo[] getProvidedTypeInfos() {
      TypeInfo typeInfo = new TypeInfo();
      // The simple class name is the type string that computePropertyValues compares against the
      // reference's type.
      typeInfo.type = ClusterComputeResource.class.getSimpleName();
      typeInfo.properties =
            new String[] { CLUSTER_STORAGE_ADAPTERS_OVERVIEW,
                  CLUSTER_STORAGE_ADAPTERS_DEVICE_INFO };

      return new TypeInfo[] { typeInfo };
   }

   /**
    * Only a ManagedObjectReference whose type is exactly the cluster class's simple name gets
    * values. Each requested provided property adds exactly one PropertyValue, and unrequested ones
    * are skipped.
    */
   private PropertyValue[] computePropertyValues(Object sourceObject,
         PropertyRequestSpec propertyRequest) {

      Set<String> requestProperties = getRequestProperties(propertyRequest);
      List<PropertyValue> propertyValues = new ArrayList<PropertyValue>();

      if (sourceObject instanceof ManagedObjectReference
            && ((ManagedObjectReference) sourceObject).getType().equals(
                  ClusterComputeResource.class.getSimpleName())) {

         if (requestProperties.contains(CLUSTER_STORAGE_ADAPTERS_OVERVIEW)) {
            propertyValues
                  .addAll(processClusterStorageAdaptersOverview((ManagedObjectReference) sourceObject));
         }

         if (requestProperties.contains(CLUSTER_STORAGE_ADAPTERS_DEVICE_INFO)) {
            propertyValues
                  .addAll(processClusterStorageAdaptersDeviceInfo((ManagedObjectReference) sourceObject));
         }
      }
      return propertyValues.toArray(new PropertyValue[propertyValues.size()]);
   }

   /**
    * Flattens the names from every PropertySpec into a set, so a property named twice is still
    * computed once per object.
    */
   private static Set<String> getRequestProperties(PropertyRequestSpec propertyRequest) {
      Set<String> requestProperties = new HashSet<String>();
      for (PropertySpec propertySpec : propertyRequest.properties) {
         for (String propertyName : propertySpec.propertyNames) {
            requestProperties.add(propertyName);
         }
      }
      return requestProperties;
   }

   /**
    * Each row's key is the host reference, and its values are read by the same names used in the
    * select list. A cluster with no hosts yields a value holding a zero-length array.
    */
   private List<PropertyValue> processClusterStorageAdaptersOverview(
         ManagedObjectReference clusterRef) {

      List<PropertyValue> propertyValues = new ArrayList<PropertyValue>();

      com.vmware.cis.data.api.ResultSet resultSet =
            getClusterStorageAdaptersResultSet(CLUSTER_STORAGE_ADAPTERS_OVERVIEW, clusterRef);

      List<HostAdapterData> clusterHostsData = new ArrayList<ClusterStorageAdaptersOverviewData.HostAdapterData>();
      for (ResourceItem ri : resultSet.getItems()) {
         HostAdapterData hostData = new HostAdapterData();
         hostData.name = (String) ri.get(NAME_PROPERTY);
         hostData.hostRef = (ManagedObjectReference) ri.getKey();
         hostData.labelIds = (String) ri.get(LABEL_IDS_PROPERTY);
         hostData.iconId = (String) ri.get(ICON_PROPERTY);
         hostData.numberOfDatastores = (Integer) ri.get(NUMBER_OF_DATASTORES);
         clusterHostsData.add(hostData);
      }
      ClusterStorageAdaptersOverviewData result =
            new ClusterStorageAdaptersOverviewData();
      result.hostStorageAdaptersData =
            clusterHostsData.toArray(new HostAdapterData[clusterHostsData.size()]);

      PropertyValue propertyValue =
            createPropertyValue(CLUSTER_STORAGE_ADAPTERS_OVERVIEW, result, clusterRef);

      propertyValues.add(propertyValue);
      return propertyValues;
   }

   /**
    * A host whose storage device info is null still gets an entry with only hostRef set, so every
    * host under the cluster appears once.
    */
   private List<PropertyValue> processClusterStorageAdaptersDeviceInfo(
         ManagedObjectReference clusterRef) {

      List<PropertyValue> propertyValues = new ArrayList<PropertyValue>();

      com.vmware.cis.data.api.ResultSet resultSet =
            getClusterStorageAdaptersResultSet(CLUSTER_STORAGE_ADAPTERS_DEVICE_INFO, clusterRef);

      List<HostAdapterData> clusterHostsData = new ArrayList<ClusterStorageAdaptersOverviewData.HostAdapterData>();
      for (ResourceItem resourceItem : resultSet.getItems()) {
         HostAdapterData hostData = new HostAdapterData();
         StorageDeviceInfo storageDeviceInfo =
               (StorageDeviceInfo) resourceItem.get(STORAGE_DEVICE_INFO_PROPERTY);
         hostData.hostRef = (ManagedObjectReference) resourceItem.getKey();
         if (storageDeviceInfo != null) {
            populateDeviceCounts(storageDeviceInfo, hostData);
            // A null adapter array counts as zero adapters.
            hostData.numberOfStorageAdapters = storageDeviceInfo.hostBusAdapter != null ?
                  storageDeviceInfo.hostBusAdapter.length : 0;
            populateTargetCounts(storageDeviceInfo, hostData);
            populatePathCounts(storageDeviceInfo, hostData);
         }
         clusterHostsData.add(hostData);
      }
      ClusterStorageAdaptersOverviewData result =
            new ClusterStorageAdaptersOverviewData();
      result.hostStorageAdaptersData =
            clusterHostsData.toArray(new HostAdapterData[clusterHostsData.size()]);

      PropertyValue propertyValue =
            createPropertyValue(CLUSTER_STORAGE_ADAPTERS_DEVICE_INFO, result, clusterRef);

      propertyValues.add(propertyValue);
      return propertyValues;
   }

   /**
    * Selects the mapped host properties from HostSystem where parent equals the cluster. The query
    * runs once per cluster per requested property.
    */
   private com.vmware.cis.data.api.ResultSet getClusterStorageAdaptersResultSet(
         String forRequestProperty, ManagedObjectReference clusterRef) {
      return _queryService
            .select(propertyToBasePropertyMap.get(forRequestProperty))
            .from(new String[] { HostSystem.class.getSimpleName() })
            .where(PARENT_PROPERTY, PropertyPredicate.ComparisonOperator.EQUAL,
                  clusterRef).fetch();
   }

   private static PropertyValue createPropertyValue(String name, Object value,
         Object resourceObject) {
      PropertyValue propertyValue = new PropertyValue();
      propertyValue.propertyName = name;
      propertyValue.value = value;
      propertyValue.resourceObject = resourceObject;
      return propertyValue;
   }

   /**
    * Sums the per-adapter target counts that StorageUtil derives from the device info. For
    * example, adapters with 2 and 3 targets give 5. A null array leaves the total at 0.
    */
   private static void populateTargetCounts(final StorageDeviceInfo storageDeviceInfo,
         HostAdapterData hostData) {
      final StorageAdapterTopologyCountData[] adaptersCountData = StorageUtil
            .getStorageAdapterTopologyCountData(storageDeviceInfo);
      hostData.numberOfTargets = 0;
      if (adaptersCountData != null) {
         for (StorageAdapterTopologyCountData countData : adaptersCountData) {
            hostData.numberOfTargets += countData.numberOfTargets;
         }
      }
   }

   /**
    * Counts devices by operational state. For example, three LUNs in states ok, ok and another
    * state S give total 3, attached 2, and status counts [ok: 2, S: 1].
    */
   private static void populateDeviceCounts(final StorageDeviceInfo storageDeviceInfo,
         HostAdapterData hostData) {
      List<StatusCountData> devicesCountByStatus = new ArrayList<StatusCountData>();

      // Initialize devices counters with the "ok" state
      devicesCountByStatus.add(StatusCountData.newInstance(
            localizeDeviceState(com.vmware.vim.binding.vim.host.ScsiLun.State.ok), 0));
      hostData.numberOfAttachedDevices = 0;

      if (storageDeviceInfo.scsiLun != null) {
         hostData.totalNumberOfDevices = storageDeviceInfo.scsiLun.length;

         for (com.vmware.vim.binding.vim.host.ScsiLun scsiLun : storageDeviceInfo.scsiLun) {
            com.vmware.vim.binding.vim.host.ScsiLun.State lunState =
                  H5StorageUtil.getOperationalState(scsiLun.operationalState);

            if (com.vmware.vim.binding.vim.host.ScsiLun.State.ok == lunState) {
               hostData.numberOfAttachedDevices++;
            }

            // Entries are matched by localized text, so two states that localize to the same
            // string share one counter.
            incStatusCount(devicesCountByStatus, localizeDeviceState(lunState));
         }
      } else {
         hostData.totalNumberOfDevices = 0;
      }

      hostData.devicesCountByStatus =
            devicesCountByStatus
                  .toArray(new StatusCountData[devicesCountByStatus.size()]);
   }

   /**
    * Joins plug-store topology paths to multipath paths by name. For example, 4 topology paths,
    * one masked, with the other three in states active, active and S give total 3, active 2, and
    * status counts [active: 2, S: 1].
    */
   private static void populatePathCounts(final StorageDeviceInfo storageDeviceInfo,
         HostAdapterData hostData) {
      final Map<String, Path> multipathInfoPathsByName = new HashMap<String, MultipathInfo.Path>();
      if (storageDeviceInfo.multipathInfo != null
            && storageDeviceInfo.multipathInfo.lun != null) {
         for (LogicalUnit logicalUnit : storageDeviceInfo.multipathInfo.lun) {
            if (logicalUnit.path != null) {
               for (Path path : logicalUnit.path) {
                  // If two paths share a name, the later one replaces the earlier.
                  multipathInfoPathsByName.put(path.name, path);
               }
            }
         }
      }
      hostData.totalNumberOfPaths = 0;
      hostData.numberOfActivePaths = 0;

      // Initialize paths counters with "Active" state
      List<StatusCountData> pathsCountByStatus = new ArrayList<StatusCountData>();
      pathsCountByStatus.add(StatusCountData.newInstance(
            localizePathState(PathState.active.toString()), 0));

      if (storageDeviceInfo.plugStoreTopology != null
            && storageDeviceInfo.plugStoreTopology.path != null) {
         for (PlugStoreTopology.Path pstPath : storageDeviceInfo.plugStoreTopology.path) {
            // Masked paths are excluded from every count.
            if (!StorageUtil.isPathMasked(pstPath.key,
                  storageDeviceInfo.plugStoreTopology.plugin)) {
               hostData.totalNumberOfPaths++;

               // A topology path with no multipath entry of the same name counts toward the total
               // but toward no state.
               MultipathInfo.Path mpiPath = multipathInfoPathsByName.get(pstPath.name);
               if (mpiPath != null) {
                  if (PathState.active.toString().equals(mpiPath.state)) {
                     hostData.numberOfActivePaths++;
                  }

                  incStatusCount(pathsCountByStatus, localizePathState(mpiPath.state));
               }
            }
         }
      }
      hostData.pathsCountByStatus =
            pathsCountByStatus.toArray(new StatusCountData[pathsCountByStatus.size()]);
   }

   /**
    * Does a linear search by status name and increments the first match. If there is none, it
    * appends a new entry with count 1, so entries after the seeded one follow the order in which
    * each state is first seen.
    */
   private static void incStatusCount(List<StatusCountData> statusCountData,
         String statusName) {
      for (StatusCountData countData : statusCountData) {
         if (countData.statusName.equals(statusName)) {
            countData.count++;
            return;
         }
      }
      statusCountData.add(StatusCountData.newInstance(statusName, 1));
   }

   private static String localizePathState(String state) {
      // The path state is the raw string from the multipath info, appended to the resource key
      // prefix.
      return StorageStringUtil.getString("storage.adapters.paths.state." + state);
   }

   private static String localizeDeviceState(com.vmware.vim.binding.vim.host.ScsiLun.State state) {
      // The key suffix is the enum constant's toString, the same form used when seeding the ok
      // entry.
      return StorageStringUtil.getString("storage.adapters.devices.deviceState." + state.toString());
   }
}
