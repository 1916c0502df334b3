/*
 * Builds a storage adapter summary for each host whose parent is the given cluster. The main
 * method fetches each host's name, storage device info, datastore count, icon and labels in one
 * query. For each host that has device info, the static helpers fill in device, adapter, target
 * and path counts. The device and path helpers each build a status-count list whose first entry is
 * a localized "ok" or "active" bucket that starts at zero. incStatusCount then either increments a
 * bucket with a matching label or appends a new one. The only field is the query service.
 */
package com.vmware.vsphere.client.h5.storage.impl.cluster;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.MultipathInfo;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.h5.storage.data.cluster.ClusterStorageAdaptersOverviewData;
import com.vmware.vsphere.client.h5.storage.util.internal.StorageStringUtil;
import com.vmware.vsphere.client.storage.adapters.StorageAdapterTopologyCountData;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Property provider for the storage adapters overview of the hosts in a cluster.
 */
public class ClusterStorageAdapterPropertyProvider {
   private static final String STORAGE_DEVICE_INFO_PROPERTY = "config/storageDevice";
   private static final String NUMBER_OF_DATASTORES = "datastore/length";
   private static final String PARENT_PROPERTY = "parent";
   private static final String NAME_PROPERTY = "name";
   private static final String ICON_PROPERTY = "primaryIconId";
   private static final String LABEL_IDS_PROPERTY = "labelIds";

   /**
    * Obtained once in the constructor and reused for every property request.
    */
   private final QueryService _queryService;

   public ClusterStorageAdapterPropertyProvider(QueryServiceFactory queryServiceFactory) {
      _queryService = queryServiceFactory.getQueryService();
   }

   /**
    * clusterRef selects the hosts: only hosts whose parent property equals this reference are
    * returned.
    */
   @PropertyProvider("ClusterComputeResource/clusterStorageAdaptersOverview")
   public ClusterStorageAdaptersOverviewData getClusterStorageAdaptersOverview(
                  ManagedObjectReference clusterRef) throws Exception {
      ResultSet hostProperties =
         _queryService
            .select(
               NAME_PROPERTY,
               STORAGE_DEVICE_INFO_PROPERTY,
               NUMBER_OF_DATASTORES,
               ICON_PROPERTY,
               LABEL_IDS_PROPERTY)
            .from(HostSystem.class.getSimpleName())
            .where(
               PARENT_PROPERTY,
               PropertyPredicate.ComparisonOperator.EQUAL,
               clusterRef)
            .fetch();

      ClusterStorageAdaptersOverviewData result =
               new ClusterStorageAdaptersOverviewData();

      // A null result set or item list yields an empty overview with hostStorageAdaptersData left
      // unset.
      if (hostProperties == null || hostProperties.getItems() == null) {
         return result;
      }

      List<ClusterStorageAdaptersOverviewData.HostAdapterData> clusterHostsData =
               new ArrayList<ClusterStorageAdaptersOverviewData.HostAdapterData>();
      for (ResourceItem ri : hostProperties.getItems()) {
         ClusterStorageAdaptersOverviewData.HostAdapterData hostData =
                  new ClusterStorageAdaptersOverviewData.HostAdapterData();
         hostData.name = (String) ri.get(NAME_PROPERTY);
         // The result item key is the host's own managed object reference.
         hostData.hostRef =(ManagedObjectReference) ri.getKey();
         hostData.labelIds = (String) ri.get(LABEL_IDS_PROPERTY);
         hostData.iconId = (String) ri.get(ICON_PROPERTY);
         hostData.numberOfDatastores = (Integer)ri.get(NUMBER_OF_DATASTORES);

         StorageDeviceInfo storageDeviceInfo = (StorageDeviceInfo)
                  ri.get(STORAGE_DEVICE_INFO_PROPERTY);
         // A host without device info is still added, but its counts keep whatever defaults
         // HostAdapterData gives them.
         if (storageDeviceInfo != null) {
            populateDeviceCounts(storageDeviceInfo, hostData);
            hostData.numberOfStorageAdapters =
                     storageDeviceInfo.hostBusAdapter != null
                     ? storageDeviceInfo.hostBusAdapter.length : 0;
            populateTargetCounts(storageDeviceInfo, hostData);
            populatePathCounts(storageDeviceInfo, hostData);
         }
         clusterHostsData.add(hostData);
      }
      result.hostStorageAdaptersData =
               clusterHostsData.toArray(
                        new ClusterStorageAdaptersOverviewData.HostAdapterData[clusterHostsData
                                 .size()]);

      return result;
   }

   /**
    * Sums numberOfTargets over every adapter entry returned by StorageUtil, so adapters with 2 and
    * 3 targets give 5. The total is reset first, and a null array leaves it at 0.
    */
   private static void populateTargetCounts(StorageDeviceInfo storageDeviceInfo,
            ClusterStorageAdaptersOverviewData.HostAdapterData hostData) {
      StorageAdapterTopologyCountData[] adaptersCountData =
               StorageUtil.getStorageAdapterTopologyCountData(storageDeviceInfo);
      hostData.numberOfTargets = 0;
      if (adaptersCountData != null) {
         for (StorageAdapterTopologyCountData countData : adaptersCountData) {
            hostData.numberOfTargets += countData.numberOfTargets;
         }
      }
   }

   private static void populateDeviceCounts(StorageDeviceInfo storageDeviceInfo,
            ClusterStorageAdaptersOverviewData.HostAdapterData hostData) {
      // The ok bucket is seeded first so it is always shown and stays at index 0, even when no LUN
      // is attached.
      List<ClusterStorageAdaptersOverviewData.StatusCountData> devicesCountByStatus =
               new ArrayList<ClusterStorageAdaptersOverviewData.StatusCountData>();
      devicesCountByStatus.add(
               ClusterStorageAdaptersOverviewData.StatusCountData.newInstance(
                     localizeDeviceState(ScsiLun.State.ok), 0));

      hostData.numberOfAttachedDevices = 0;
      if (storageDeviceInfo.scsiLun != null) {
         // The total counts every LUN, whatever its state, while numberOfAttachedDevices counts
         // only LUNs that map to ok.
         hostData.totalNumberOfDevices = storageDeviceInfo.scsiLun.length;
         for (ScsiLun scsiLun : storageDeviceInfo.scsiLun) {
            ScsiLun.State lunState =
                     com.vmware.vsphere.client.h5.storage.util.H5StorageUtil.getOperationalState(
                              scsiLun.operationalState);
            if (ScsiLun.State.ok == lunState) {
               ++hostData.numberOfAttachedDevices;
            }

            // Each LUN adds one to the bucket for its localized state. For example, three ok LUNs
            // and one in another state give a total of 4, 3 attached, and buckets [ok:3, other:1].
            incStatusCount(devicesCountByStatus, localizeDeviceState(lunState));
         }
      } else {
         hostData.totalNumberOfDevices = 0;
      }

      hostData.devicesCountByStatus =
               devicesCountByStatus.toArray(
                        new ClusterStorageAdaptersOverviewData.StatusCountData[devicesCountByStatus.size()]);
   }

   private static void populatePathCounts(StorageDeviceInfo storageDeviceInfo,
            ClusterStorageAdaptersOverviewData.HostAdapterData hostData) {
      // Indexes multipath paths by name so that plug-store paths can be matched to their state. A
      // duplicate name keeps the path stored last.
      Map<String, MultipathInfo.Path> multipathInfoPathsByName =
               new HashMap<String, MultipathInfo.Path>();
      if (storageDeviceInfo.multipathInfo != null
               && storageDeviceInfo.multipathInfo.lun != null) {
         for (MultipathInfo.LogicalUnit logicalUnit : storageDeviceInfo.multipathInfo.lun) {
            if (logicalUnit.path != null) {
               for (MultipathInfo.Path path : logicalUnit.path) {
                  multipathInfoPathsByName.put(path.name, path);
               }
            }
         }
      }

      hostData.totalNumberOfPaths = 0;
      hostData.numberOfActivePaths = 0;

      List<ClusterStorageAdaptersOverviewData.StatusCountData> pathsCountByStatus =
               new ArrayList<ClusterStorageAdaptersOverviewData.StatusCountData>();
      // Seeds the active bucket so it is always present and listed first, even when it stays at
      // zero.
      pathsCountByStatus.add(
               ClusterStorageAdaptersOverviewData.StatusCountData.newInstance(
                     localizePathState(MultipathInfo.PathState.active.toString()), 0));

      if (storageDeviceInfo.plugStoreTopology != null
               && storageDeviceInfo.plugStoreTopology.path != null) {
         for (PlugStoreTopology.Path pstPath : storageDeviceInfo.plugStoreTopology.path) {

            // Masked paths are skipped before any counting, so they appear neither in the total
            // nor in any state bucket.
            if (StorageUtil.isPathMasked(pstPath.key, storageDeviceInfo.plugStoreTopology.plugin)) {
               continue;
            }

            ++hostData.totalNumberOfPaths;
            // A plug-store path with no multipath entry of the same name still counts toward the
            // total but goes into no bucket. The buckets can therefore sum to less than
            // totalNumberOfPaths.
            MultipathInfo.Path mpiPath = multipathInfoPathsByName.get(pstPath.name);

            if (mpiPath != null) {
               // The state is a string, so it is compared with the enum constant's string form.
               if (MultipathInfo.PathState.active.toString().equals(mpiPath.state)) {
                  ++hostData.numberOfActivePaths;
               }

               incStatusCount(pathsCountByStatus, localizePathState(mpiPath.state));
            }
         }
      }

      hostData.pathsCountByStatus =
               pathsCountByStatus
                  .toArray(new ClusterStorageAdaptersOverviewData.StatusCountData[pathsCountByStatus
                     .size()]);
   }

   /**
    * Searches linearly by localized label and increments the first match; otherwise it appends a
    * new bucket with count 1. Because matching uses the label rather than the raw state, two
    * states with the same localized text share one bucket.
    */
   private static void incStatusCount(
                     List<ClusterStorageAdaptersOverviewData.StatusCountData> statusCountData,
                     String statusName) {
      for (ClusterStorageAdaptersOverviewData.StatusCountData countData : statusCountData) {
         if (countData.statusName.equals(statusName)) {
            ++countData.count;
            return;
         }
      }
      statusCountData.add(ClusterStorageAdaptersOverviewData.StatusCountData.newInstance(statusName, 1));
   }

   private static String localizePathState(String state) {
      // The raw path state string is appended to a fixed prefix to form the lookup key.
      return StorageStringUtil.getString("storage.adapters.paths.state." + state);
   }

   private static String localizeDeviceState(ScsiLun.State state) {
      // Builds the key from the enum's string form; a null state here would throw a
      // NullPointerException.
      return StorageStringUtil.getString("storage.adapters.devices.deviceState." + state.toString());
   }
}
