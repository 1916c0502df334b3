package com.vmware.vsphere.client.dsclusterui.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.dsclusterui.model.BaseHostData;
import com.vmware.vsphere.client.dsclusterui.model.ClusterData;
import com.vmware.vsphere.client.dsclusterui.model.DsClusterConnectivityClusterData;
import com.vmware.vsphere.client.dsclusterui.model.DsClusterConnectivityClusterListItemData;
import com.vmware.vsphere.client.dsclusterui.model.DsClusterConnectivityData;
import com.vmware.vsphere.client.dsclusterui.model.DsClusterConnectivityDatastoreData;
import com.vmware.vsphere.client.dsclusterui.model.DsClusterConnectivityHostData;
import com.vmware.vsphere.client.dsclusterui.model.HostData;
import com.vmware.vsphere.client.dsclusterui.util.DsClusterUtil;
import com.vmware.vsphere.client.host.dsclusterconnectivity.HostDatastoreClusterConnectivityInfo;
import com.vmware.vsphere.client.host.dsclusterconnectivity.HostDatastoreClusterConnectivityInfoService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Property provider retrieving the datastore cluster connectivity
 * information - the member datastores, the hosts on which the datastores
 * are visible, and the clusters on which these hosts belong; and, for the hosts of a cluster, the
 * datastores of the cluster's datastore clusters that they do not see.
 */
public class DsClusterConnectivityPropertyProvider implements HostDatastoreClusterConnectivityInfoService {
   private final QueryBindingService _queryBindingService;

   public DsClusterConnectivityPropertyProvider(QueryBindingServiceFactory queryBindingServiceFactory) {
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
   }

   /**
    * Computes and returns the Datastore cluster connectivity information
    *
    * @param objects Datastore cluster hence just one Mor to provide the property
    *
    * @return Array containing one list item with connectivity information
    */
   @PropertyProvider("StoragePod/computedDsClusterConnectivity")
   public List<DsClusterConnectivityClusterListItemData[]> getDsClusterConnectivity(Collection<ManagedObjectReference> objects) {
      // Exactly one storage pod is accepted, and the returned list always holds exactly one array
      // for it.
      if (objects == null || objects.size() != 1) {
         throw new IllegalArgumentException("getDsClusterConnectivity accepts only a single parameter.");
      }

      /* 1. Fetch the dsCluster datastores */
      Collection<DsClusterConnectivityData> dsClusterConnectivityData =
            _queryBindingService.prepare(DsClusterConnectivityData.class).fetch(objects);

      /* 2. Prepare the connectivity information */
      ManagedObjectReference[] datastoresMor = dsClusterConnectivityData.iterator().next().childEntity;
      List<DsClusterConnectivityClusterListItemData[]> resultList = new ArrayList<>();
      // A pod with no child datastores still yields one empty array, so the result keeps its
      // single entry.
      if (datastoresMor == null) {
         DsClusterConnectivityClusterListItemData[] emptyData = new DsClusterConnectivityClusterListItemData[0];
         resultList.add(emptyData);
         return resultList;
      }
      Collection<DsClusterConnectivityDatastoreData> datastoreInfoData = getDatastoresInfo(Arrays.asList(datastoresMor));

      // Union of the hosts of all member datastores, so a host shared by several datastores is
      // fetched once.
      Set<Object> allDatastoreHosts = DsClusterUtil.getHostsForDatastores(datastoreInfoData);
      Collection<DsClusterConnectivityClusterData> connectivityDatas = getClustersByHosts(allDatastoreHosts);
      // The pod data, cluster data and datastore data are combined into the list items for the
      // single pod.
      DsClusterConnectivityClusterListItemData[] clusterConnectivityData =
            DsClusterUtil.buildDsClusterConnectivityDataItems(dsClusterConnectivityData, connectivityDatas, datastoreInfoData);
      resultList.add(clusterConnectivityData);
      return resultList;
   }

   /**
    * Finds the datastores of the datastore clusters that the cluster's hosts use which the given
    * hosts are not connected to.
    *
    * @param clusterRef the cluster
    * @param hostRefs the hosts to check
    *
    * @return one item for each such datastore, with the hosts that do not see it
    */
   @Override
   public HostDatastoreClusterConnectivityInfo[] getConnectivityInfoForHosts(
         ManagedObjectReference clusterRef, Object[] hostRefs) {
      Set<ManagedObjectReference> clusterDatastores = new HashSet<>();
      for (ClusterData cluster : _queryBindingService.prepare(ClusterData.class)
            .fetch(Collections.singletonList(clusterRef))) {
         for (BaseHostData host : ArrayUtils.nullToEmpty(cluster.hosts, BaseHostData[].class)) {
            if (host.datastores != null) {
               clusterDatastores.addAll(Arrays.asList(host.datastores));
            }
         }
      }
      Set<ManagedObjectReference> dsClusters = new HashSet<>();
      for (DsClusterConnectivityDatastoreData datastore : getDatastoresInfo(new ArrayList<>(clusterDatastores))) {
         if (datastore.parent != null && "StoragePod".equals(datastore.parent.getType())) {
            dsClusters.add(datastore.parent);
         }
      }
      if (dsClusters.isEmpty()) {
         return new HostDatastoreClusterConnectivityInfo[0];
      }
      List<HostDatastoreClusterConnectivityInfo> result = new ArrayList<>();
      Collection<BaseHostData> hosts =
            _queryBindingService.prepare(BaseHostData.class).fetch(Arrays.asList(hostRefs));
      for (DsClusterConnectivityData dsCluster :
            _queryBindingService.prepare(DsClusterConnectivityData.class).fetch(dsClusters)) {
         if (dsCluster.childEntity == null) {
            continue;
         }
         for (DsClusterConnectivityDatastoreData datastore : getDatastoresInfo(Arrays.asList(dsCluster.childEntity))) {
            List<ManagedObjectReference> notConnected = new ArrayList<>();
            for (BaseHostData host : hosts) {
               if (!ArrayUtils.contains(host.datastores, datastore.provider)) {
                  notConnected.add(host.provider);
               }
            }
            if (!notConnected.isEmpty()) {
               HostDatastoreClusterConnectivityInfo info = new HostDatastoreClusterConnectivityInfo();
               info.dsCluster = dsCluster.provider;
               info.datastore = datastore.provider;
               info.datastoreName = datastore.name;
               info.notConnectedHosts = notConnected.toArray(new ManagedObjectReference[0]);
               result.add(info);
            }
         }
      }
      return result.toArray(new HostDatastoreClusterConnectivityInfo[0]);
   }

   /**
    * Fetches datastore information like host key for each datastore
    *
    * @param datastores List of datastore MORs
    *
    * @return Datastore information for given datastores
    */
   private Collection<DsClusterConnectivityDatastoreData> getDatastoresInfo(List<ManagedObjectReference> datastores) {
      /* Fetch data for all datastores */
      Collection<DsClusterConnectivityDatastoreData> resultSet =
            _queryBindingService.prepare(DsClusterConnectivityDatastoreData.class).fetch(datastores);
      return resultSet;
   }

   /**
    * Returns the clusters where the given hosts participate
    *
    * @param dsHosts Set of hosts.
    *
    * @return Cluster information for the clusters to which the given hosts belong
    */
   private Collection<DsClusterConnectivityClusterData> getClustersByHosts(Set<Object> dsHosts) {
      // A set, so a cluster reached through several of its hosts is fetched only once.
      Set<ManagedObjectReference> clusters = new HashSet<>();
      Collection<DsClusterConnectivityHostData> hostDetails =
            _queryBindingService.prepare(DsClusterConnectivityHostData.class).fetch(dsHosts);
      for (HostData hostData : hostDetails) {
         // Standalone hosts have no cluster and are left out of the cluster query.
         if (hostData.cluster != null) {
            clusters.add(hostData.cluster);
         }
      }

      /* Fetch the set of computed clusters */
      Collection<DsClusterConnectivityClusterData> clusterDetails = Collections.emptyList();
      // The cluster fetch is skipped when no host is clustered, and an empty collection is
      // returned instead.
      if (!clusters.isEmpty()) {
         clusterDetails = _queryBindingService.prepare(DsClusterConnectivityClusterData.class).fetch(clusters);
      }
      return clusterDetails;
   }

}
