/*
 * Decides, for a single host or cluster, whether the create-resource-pool action should be
 * offered, exposed as two property providers. The host path queries the host's connection state
 * and parent, returns false for a host under a cluster or not connected, and otherwise checks the
 * parent compute resource. Both paths end in a shared check on the resource pool whose parent is
 * that compute resource, testing its granted privileges and disabled operations. All queries go
 * through one QueryService obtained at construction.
 */
package com.vmware.vsphere.client.clusterui.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.security.AuthorizationUtil;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections4.CollectionUtils;

public final class CreateResourcePoolPropertyProvider {

   // Data properties
   private static final String PARENT_PROP = "parent";
   private static final String HOST_CONN_STATE_PROP = "runtime/connectionState";
   private static final String DISABLED_METHODS_PROP = "disabledOperations";

   /**
    * Held in one-element arrays because the AuthorizationUtil checks take arrays of required
    * privileges and method names.
    */
   private static final String[] CREATE_RP_PRIVILEGES =
      new String[]{ "Resource.CreatePool" };

   private static final String[] CREATE_RP_METHOD_NAME =
      new String[]{ "CreateResourcePool" };

   // Model types
   private static final String CLUSTER_TYPE =
      ClusterComputeResource.class.getSimpleName();

   private static final String COMPUTE_RESOURCE_TYPE =
      ComputeResource.class.getSimpleName();

   private static final String HOST_TYPE =
      HostSystem.class.getSimpleName();

   private static final String RP_TYPE =
      ResourcePool.class.getSimpleName();

   /**
    * Shared by every query in this class and set once in the constructor.
    */
   private final QueryService _queryService;

   public CreateResourcePoolPropertyProvider(QueryServiceFactory queryServiceFactory) {
      _queryService = queryServiceFactory.getQueryService();
   }

   @PropertyProvider("HostSystem/isCreateRpActionAvailable")
   public Collection<Boolean> isCreateRpActionAvailableHost(
                                  Collection<ManagedObjectReference> objects) {
      // Exactly one object is accepted: a null, empty or multi-element collection throws, and each
      // result is a one-element collection.
      if (objects == null || objects.size() != 1) {
         throw new IllegalArgumentException(
            "isCreateRpActionAvailable property can be computed only for single object!");
      }

      ManagedObjectReference object = (ManagedObjectReference) CollectionUtils.get(objects, 0);

      ResultSet resultSet = _queryService
         .select(new String[] { "@modelKey", HOST_CONN_STATE_PROP, PARENT_PROP })
         .from(new String [] {HOST_TYPE})
         .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, object)
         .fetch();

      // A host that the query does not find gives false rather than an error.
      if (resultSet.getItems().isEmpty()){
         return Collections.singleton(false);
      }

      ResourceItem resourceItem = resultSet.getItems().get(0);
      ManagedObjectReference parent = resourceItem.get(PARENT_PROP);

      // Because the constant is the receiver of equals, a missing connection state compares as not
      // connected, so the host is rejected. A host whose parent is a cluster is rejected whatever
      // its state.
      if (CLUSTER_TYPE.equals(parent.getType()) ||
         !HostSystem.ConnectionState.connected.equals(resourceItem.get(HOST_CONN_STATE_PROP))){
         // RP create action is disabled for host in cluster or disconnected host
         return Collections.singleton(false);
      }
      // Reached only for a connected host outside a cluster, so its parent is checked as the
      // compute resource.
      return Collections.singleton(canCreateResourcePoolOnComputeResource(parent));
   }

   @PropertyProvider("ClusterComputeResource/isCreateRpActionAvailable")
   public Collection<Boolean> isCreateRpActionAvailableCluster(
                                  Collection<ManagedObjectReference> objects) {
      if (objects == null || objects.size() != 1) {
         throw new IllegalArgumentException(
            "isCreateRpActionAvailable property can be computed only for single object!");
      }
      ManagedObjectReference cluster = (ManagedObjectReference) CollectionUtils.get(objects, 0);
      // A cluster has no connection-state check; its own reference is the compute resource passed
      // on.
      return Collections.singleton(canCreateResourcePoolOnComputeResource(cluster));
   }

   /**
    * Checks whether CreatePool privilege is granted on root Resource Pool and
    * if CreateResourcePool method is allowed.
    *
    * @param parent Compute Resource moRef
    * @return true if both conditions are true.
    */
   private boolean canCreateResourcePoolOnComputeResource(final ManagedObjectReference parent) {
      // Only evaluated when assertions are enabled; otherwise any parent type reaches the query.
      assert CLUSTER_TYPE.equals(parent.getType()) ||
         COMPUTE_RESOURCE_TYPE.equals(parent.getType());

      ResultSet resultSet = _queryService
         .select(
            new String[] {
               "@modelKey",
               "grantedPrivileges",
               DISABLED_METHODS_PROP
            }
         )
         .from(new String [] {RP_TYPE})
         .where(
            PARENT_PROP,
            PropertyPredicate.ComparisonOperator.EQUAL,
            parent
         )
         .fetch();

      // With no pool under the compute resource, the action is reported unavailable.
      if (resultSet.getItems().isEmpty()){
         return false;
      }

      // Only the first returned pool is examined, even if the query returns several.
      ResourceItem ri = resultSet.getItems().get(0);

      String[] grantedPriv = (String[]) ri.get("grantedPrivileges");
      String[] disabledMethods = (String[]) ri.get(DISABLED_METHODS_PROP);

      // The result is the AND of the two checks, so a false from either one makes the action
      // unavailable.
      return AuthorizationUtil.isPrivilegeGranted(CREATE_RP_PRIVILEGES, grantedPriv) &&
         AuthorizationUtil.isOperationAllowed(CREATE_RP_METHOD_NAME, disabledMethods);
   }
}
