package com.vmware.vsphere.client.dsclusterui.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vsphere.client.dsclusterui.model.BaseHostData;
import com.vmware.vsphere.client.dsclusterui.model.ClusterData;
import com.vmware.vsphere.client.dsclusterui.model.ClustersAndHostsListItem;
import com.vmware.vsphere.client.dsclusterui.model.HostData;
import com.vmware.vsphere.client.dsclusterui.util.DsClusterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validates the create datastore cluster wizard by listing the standalone hosts and clusters that
 * see the chosen datastores, each with connectivity and selection flags.
 */
public class DsClusterMutationProvider implements MutationProvider {
   public final static String PROPERTY_HOST_KEY = "hostKey";

   private final QueryService _queryService;
   private final QueryBindingService _queryBindingService;
   private final ObjectReferenceService _objectReferenceService;

   public DsClusterMutationProvider(QueryServiceFactory queryServiceFactory,
                                    QueryBindingServiceFactory queryBindingServiceFactory,
                                    ObjectReferenceService objectReferenceService)
   {
      _queryService = queryServiceFactory.getQueryService();
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
      _objectReferenceService = objectReferenceService;
   }

   /**
    * Method invoked during validation of the create ds cluster wizard.
    *
    * @return List of clusters and hosts with the connectivity state to the
    *         newly created datastore cluster.
    */
   public ValidationResult validate(CreateDsClusterSpec spec) {
      ValidationResult validationResult = new ValidationResult();

      // spec.datastores and spec.hostsAndClustersIds must be non-null, because both are copied
      // into a HashSet, which throws on null.
      Set<Object> allHosts = getDatastoreHosts(spec.datastores);
      validationResult.result = getClustersAndHostsListItems(allHosts, new HashSet<>(spec.datastores),
            spec.hostsAndClustersIds);
      return validationResult;
   }

   /**
    * Fetches the datastore hosts for a given set of datastores.
    *
    * @param datastores    Datastores
    *
    * @return All hosts on which each of the given datastores is mounted.
    */
   private Set<Object> getDatastoreHosts(List<ManagedObjectReference> datastores) {

      /* Fetch the host information */
      ResultSet resultSet =
            _queryService.select(PROPERTY_HOST_KEY)
                  .from(Datastore.class.getSimpleName())
                  .where(buildIdentityFilter(datastores))
                  .fetch();

      // A set, so hosts shared by several datastores appear once in the host fetch.
      Set<Object> allHosts = new HashSet<>();

      /* Iterate all selected datastores */
      for (ResourceItem resultItem : resultSet.getItems()) {
         Object[] hostObjects = (Object[]) resultItem.get(PROPERTY_HOST_KEY);
         allHosts.addAll(Arrays.asList(hostObjects));
      }
      return allHosts;
   }

   /**
    * Fetches the hosts and clusters constructing the list of all
    * host connections for the clusters participating in the dsCluster
    * and the dsHost members. The list has additional info if the item is selected.
    *
    * @param dsHosts               DsHosts (hosts on which at least one of the datastores in the datastore cluster is visible)
    * @param selectedDatastores    The selected datastores provider refs
    * @param selectedHostsAndClustersIds    DsCluster members
    *
    * @return List of all clusters and hosts with datastore connectivity state to the datastore cluster, where each item
    *         has information if it has been selected
    */
   private List<ClustersAndHostsListItem> getClustersAndHostsListItems(Set<Object> dsHosts,
                                                                       Set<ManagedObjectReference> selectedDatastores,
                                                                       List<String> selectedHostsAndClustersIds) {
      List<ClustersAndHostsListItem> clustersAndHosts = new ArrayList<>();
      // With no datastore hosts, an empty list is returned and no further queries run.
      if (dsHosts.isEmpty()) {
         return clustersAndHosts;
      }

      // Collects each cluster once, even when several of its hosts see the datastores, so a
      // cluster gets a single list item.
      Set<ManagedObjectReference> processedClusters = new HashSet<>();
      Set<String> selectedItemsSet = new HashSet<>(selectedHostsAndClustersIds);

      /* Fetch the set of non-clustered hosts and the clusters of all dsHosts */
      Collection<HostData> hostDetails =
            _queryBindingService.prepare(HostData.class).fetch(dsHosts);

      for (HostData hostData : hostDetails) {
         // Standalone hosts are listed directly; clustered hosts are represented only by their
         // cluster item below.
         if (hostData.cluster == null) {
            ClustersAndHostsListItem listItem = createHostListItem(selectedDatastores, hostData);
            listItem.isSelected = isItemSelected(selectedItemsSet, listItem);
            clustersAndHosts.add(listItem);
         }
         else if (processedClusters.contains(hostData.cluster)) {
            continue;
         }
         else {
            processedClusters.add(hostData.cluster);
         }
      }

      // Cluster items are appended after all standalone host items, so hosts come first in the
      // list.
      if (!processedClusters.isEmpty()) {
         Collection<ClusterData> clusterDetails =
               _queryBindingService.prepare(ClusterData.class).fetch(processedClusters);

         /* Create the list items for the clusters */
         for (ClusterData clusterData : clusterDetails) {
            ClustersAndHostsListItem listItem = createClusterListItem(selectedDatastores, clusterData);
            listItem.isSelected = isItemSelected(selectedItemsSet, listItem);
            clustersAndHosts.add(listItem);
         }
      }

      return clustersAndHosts;
   }

   private boolean isItemSelected(Set<String> selectedItemsSet, ClustersAndHostsListItem listItem) {
      // Selection is matched by uid, so the wizard ids must be uids from the same
      // ObjectReferenceService.
      return selectedItemsSet.contains(listItem.id);
   }

   /**
    * Creates list item for provided host
    *
    *
    * @param selectedDatastoresList  The selected datastores provider refs
    * @param hostData   The aggregated model with the host information
    *
    * @return The list model for host information
    */
   private ClustersAndHostsListItem createHostListItem(Set<ManagedObjectReference> selectedDatastoresList,
                                                       HostData hostData) {
      ClustersAndHostsListItem listItem = new ClustersAndHostsListItem();
      listItem.id = _objectReferenceService.getUid(hostData.provider);
      listItem.name = hostData.name;
      listItem.icon = hostData.icon;
      listItem.isFullyConnected = DsClusterUtil.isHostFullyConnectedToDatastoreCluster(
            hostData.datastores, selectedDatastoresList);
      listItem.isIOLoadBalanceCapable = true;
      return listItem;
   }

   /**
    * Creates list item for provided cluster
    *
    * @param selectedDatastoresList    The selected datastores
    * @param clusterData               Aggregated model with the cluster information
    *
    * @return The list model for cluster information
    */
   private ClustersAndHostsListItem createClusterListItem(Set<ManagedObjectReference> selectedDatastoresList,
                                                          ClusterData clusterData) {
      ClustersAndHostsListItem listItem = new ClustersAndHostsListItem();
      listItem.id = _objectReferenceService.getUid(clusterData.provider);
      listItem.name = clusterData.name;
      listItem.icon = clusterData.icon;

      // A cluster with null hosts gives an empty map for the connectivity check.
      Map<Object, ManagedObjectReference[]> datastoresByHostRef = new HashMap<>();
      if (clusterData.hosts != null) {
         for (BaseHostData clusterHostData : clusterData.hosts) {
            datastoresByHostRef.put(clusterHostData.provider, clusterHostData.datastores);
         }
      }

      listItem.isFullyConnected = DsClusterUtil.isClusterFullyConnectedToDatastoreCluster(
            datastoresByHostRef, selectedDatastoresList);
      listItem.isIOLoadBalanceCapable = true;
      return listItem;
   }

   /**
    * Builds identity filter for the mutation provider.
    */
   private PropertyPredicate buildIdentityFilter(Collection<ManagedObjectReference> objects) {
      // Restricts the query to exactly the given datastore references.
      return new PropertyPredicate("@modelKey",
                                   PropertyPredicate.ComparisonOperator.IN,
                                   objects);
   }

}
