/*
 * Decides, per host, whether the user may suppress the no-redundant-management-network issue. One
 * query reads each host's model key, granted privileges, HA host state and cluster. A host
 * qualifies when it has an HA state, belongs to a cluster and grants Host.Config.Connection.
 * Qualifying hosts are grouped by cluster, and a second query keeps only the clusters where the
 * user holds Host.Inventory.EditCluster. The hosts of the surviving clusters form the set that is
 * checked for each requested reference.
 */
package com.vmware.vsphere.client.h5.host.actions;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.security.AuthorizationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HostIssueActionResolverPropertyProvider {
   /**
    * Property paths and privilege names used by the host and cluster queries.
    */
   private static final String RUNTIME_DAS_HOST_STATE_PROPERTY = "runtime/dasHostState";
   private static final String CLUSTER_PROPERTY = "cluster";
   private static final String EDIT_CLUSTER_PRIVILEGE = "Host.Inventory.EditCluster";
   private static final String CONFIG_CONNECTION_PRIVILEGE = "Host.Config.Connection";

   private final QueryService queryService;

   public HostIssueActionResolverPropertyProvider(QueryServiceFactory queryServiceFactory) {
      queryService = queryServiceFactory.getQueryService();
   }

   @PropertyProvider("HostSystem/isSuppressNoRedundantManagementNetworkIssueAllow")
   public List<Boolean> getIsSuppressNoRedundantManagementNetworkIssueAllow(
         Collection<ManagedObjectReference> hostRefs) {
      // A single query covers every requested host. The AND operator combines a filter list that
      // holds only the model-key IN predicate.
      ResultSet resultSet = queryService.select("@modelKey",
            "grantedPrivileges", RUNTIME_DAS_HOST_STATE_PROPERTY,
            CLUSTER_PROPERTY).from(HostSystem.class.getSimpleName()).where(
            LogicalOperator.AND, buildIdentityFilter(hostRefs)).fetch();

      Set<ManagedObjectReference> allHosts = getApplicableHosts(resultSet.getItems());

      List<Boolean> result = new ArrayList<Boolean>();
      // The output follows the order of hostRefs. A host missing from the query result is simply
      // not in the set and gives false.
      for (ManagedObjectReference hostRef : hostRefs) {
         result.add(allHosts.contains(hostRef));
      }
      return result;
   }

   private Set<ManagedObjectReference> getApplicableHosts(
         List<ResourceItem> resourceItems) {
      Set<ManagedObjectReference> allHosts = new HashSet<ManagedObjectReference>();
      // With no host items there is nothing to group, so the cluster query is skipped.
      if (resourceItems.isEmpty())
         return allHosts;

      //Retrieve the clusters for all applicable hosts
      Map<ManagedObjectReference, List<ManagedObjectReference>> data = getClustersForApplicableHosts(resourceItems);

      //Retrieve clusters where the user can suppress the action
      List<ManagedObjectReference> clusters = getClustersWithEditClusterPrivileges(data.keySet());

      //Retrieve all hosts for the applicable clusters
      for (ManagedObjectReference clusterRef : clusters) {
         // The clusters come from the keys of data, so this lookup always finds a list.
         List<ManagedObjectReference> hosts = data.get(clusterRef);
         allHosts.addAll(hosts);
      }

      return allHosts;
   }

   private List<ManagedObjectReference> getClustersWithEditClusterPrivileges(
         Collection<ManagedObjectReference> clusters) {
      List<ManagedObjectReference> clustersWithRequiredPrivilege = new ArrayList<ManagedObjectReference>();

      // With no candidate clusters, the query and its empty IN filter are skipped.
      if (clusters.isEmpty())
         return clustersWithRequiredPrivilege;

      ResultSet resultSet = queryService.select("@modelKey",
            "grantedPrivileges").from(ClusterComputeResource.class.getSimpleName())
            .where(LogicalOperator.AND, buildIdentityFilter(clusters)).fetch();

      if (resultSet.getItems().isEmpty())
         return clustersWithRequiredPrivilege;

      // Each cluster item is kept only if its granted privileges include EditCluster. For example,
      // with h1 and h2 in c1, h3 in c2, and EditCluster held only on c1, the hosts h1, h2, h3 map
      // to true, true, false.
      for (ResourceItem resourceItem : resultSet.getItems()) {
         String[] grantedPriv = (String[]) resourceItem
               .get("grantedPrivileges");
         ManagedObjectReference clusterRef = (ManagedObjectReference) resourceItem
               .get("@modelKey");

         if (AuthorizationUtil.isPrivilegeGranted(
               new String[] { EDIT_CLUSTER_PRIVILEGE }, grantedPriv)) {
            clustersWithRequiredPrivilege.add(clusterRef);
         }
      }
      return clustersWithRequiredPrivilege;
   }

   /**
    * Builds a one-predicate filter that matches items whose model key is in the given collection.
    */
   private List<PropertyPredicate> buildIdentityFilter(
         Collection<ManagedObjectReference> source) {
      List<PropertyPredicate> filter = new ArrayList<PropertyPredicate>();
      filter.add(new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.IN,
            source));
      return filter;
   }

   /**
    * Groups qualifying hosts by their cluster. Hosts that fail any condition are left out, so
    * their clusters may be absent from the map.
    */
   private Map<ManagedObjectReference, List<ManagedObjectReference>> getClustersForApplicableHosts(
         List<ResourceItem> resourceItems) {
      Map<ManagedObjectReference, List<ManagedObjectReference>> result = new HashMap<ManagedObjectReference, List<ManagedObjectReference>>();
      for (ResourceItem resourceItem : resourceItems) {
         ManagedObjectReference hostRef = (ManagedObjectReference) resourceItem
               .get("@modelKey");

         ManagedObjectReference clusterRef = (ManagedObjectReference) resourceItem
               .get(CLUSTER_PROPERTY);

         Object hostDasState = resourceItem.get(RUNTIME_DAS_HOST_STATE_PROPERTY);
         String[] grantedPriv = (String[]) resourceItem
               .get("grantedPrivileges");

         // All three conditions are required. A host with no HA state, no cluster or no
         // Host.Config.Connection privilege is never applicable, whatever the cluster privileges.
         if (hostDasState != null
               && clusterRef != null
               && AuthorizationUtil.isPrivilegeGranted(
                     new String[] { CONFIG_CONNECTION_PRIVILEGE }, grantedPriv)) {
            List<ManagedObjectReference> hosts = result.get(clusterRef);
            // A cluster's list is created the first time one of its hosts qualifies.
            if (hosts == null) {
               hosts = new ArrayList<ManagedObjectReference>();
               result.put(clusterRef, hosts);
            }
            hosts.add(hostRef);
         }
      }
      return result;
   }

}
