/*
 * Answers the property lookups the move services need and builds the resource-pool spec for a
 * custom-pool move. Every lookup goes through fetchProperty, which queries one property of one
 * entity by its model key through the shared QueryService, and callers read only the first
 * returned row. hostHasNestedRps chains two lookups, from host to root pool to child pools, while
 * createMoveCustomRpSpec wraps createResourcePoolSpec, which looks up the cluster's root pool to
 * use as the new pool's parent.
 */
package com.vmware.vsphere.client.h5.host.moveHost.services;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.ResourceAllocationInfo;
import com.vmware.vim.binding.vim.ResourceConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.h5.host.moveHost.MoveVmsAndRpsConfigSpec;
import com.vmware.vsphere.client.mixed.ManagedEntityMoveSpec;
import com.vmware.vsphere.client.rp.ResourcePoolSpec;

import java.util.List;

/**
 * 
 * Helper class for constructing the required ResourcePool according to user's configurations, 
 * the name of the managed entity according to its reference, and checking if a host has a nested RP.
 *
 */
public class MoveHostMutationHelperProvider {
   /**
    * Both this and CHILD_RESOURCE_POOLS are "resourcePool"; the queried type decides the shape: on
    * the target cluster the value is cast to one reference, on a root pool to an array of
    * children.
    */
   private static final String CLUSTER_ROOT_RESOURCE_POOL = "resourcePool";
   private static final String ROOT_RESOURCE_POOL = "rootRp";
   private static final String CHILD_RESOURCE_POOLS = "resourcePool";
   private static final String TARGET_ENTITY_NAME = "name";

   private QueryService queryService;

   public MoveHostMutationHelperProvider(QueryService queryService) {
      this.queryService = queryService;
   }

   /**
    * Keys for the OperationResult.parameter maps the move services fill when a move is blocked,
    * needs a dialog or failed.
    */
   public static enum HelperConstants {
      displayMaintenanceModeError, showWarningDialog, clusterName, showMovementDialog, hostName, unsuccessfulMovementOperation, dpmTurnedOn, hostRef
   }

   /**
    * Replaces the move spec's attributes with a one-element array holding a new ResourcePoolSpec
    * named newRpName under the target cluster's root pool, and returns the same spec object it was
    * given.
    */
   public ManagedEntityMoveSpec createMoveCustomRpSpec(
         ManagedObjectReference targetEntity,
         ManagedEntityMoveSpec specToSendToMove, MoveVmsAndRpsConfigSpec moveVmSpec) throws Exception {
      String rpName = moveVmSpec.newRpName;

      ResourcePoolSpec resourcePoolSpec = createResourcePoolSpec(targetEntity, rpName);
      specToSendToMove.attributes = new Object[1];
      specToSendToMove.attributes[0] = resourcePoolSpec;

      return specToSendToMove;
   }

   public ResourcePoolSpec createResourcePoolSpec(final ManagedObjectReference targetCluster, final String rpName) {
      ResourcePoolSpec resourcePoolSpec = new ResourcePoolSpec();
      resourcePoolSpec.parent = getClusterRootResourcePool(targetCluster);
      resourcePoolSpec.name = rpName;
      // CPU and memory allocations are set to fresh, unconfigured ResourceAllocationInfo objects
      // rather than left null.
      resourcePoolSpec.configSpec = new ResourceConfigSpec();
      ResourceAllocationInfo cpuAlloc = new ResourceAllocationInfo();
      ResourceAllocationInfo memAlloc = new ResourceAllocationInfo();

      resourcePoolSpec.configSpec.setCpuAllocation(cpuAlloc);
      resourcePoolSpec.configSpec.setMemoryAllocation(memAlloc);
      return resourcePoolSpec;
   }

   private ManagedObjectReference getClusterRootResourcePool(final ManagedObjectReference targetEntity) {
      ResultSet resultSet = fetchProperty(targetEntity, CLUSTER_ROOT_RESOURCE_POOL);
      List<ResourceItem> results = resultSet.getItems();
      // Only the first row is read; the query filters on one model key, so one row is expected,
      // and an empty result makes get(0) throw.
      ManagedObjectReference clusterResPool = (ManagedObjectReference) results.get(0).get(CLUSTER_ROOT_RESOURCE_POOL);
      return clusterResPool;
   }

   /**
    * Return the name of a ManagedEntity base on its reference
    * @param targetEntity
    *           reference of a managedEntity
    * @return name of the managedEntity
    */
   public String getEntityName(final ManagedObjectReference targetEntity) throws Exception {
      ResultSet resultSet = fetchProperty(targetEntity, TARGET_ENTITY_NAME);
      List<ResourceItem> results = resultSet.getItems();
      return (String) results.get(0).get(TARGET_ENTITY_NAME);
   }

   /**
    * Checking if the existing host has any nested ResourcePools, that is, whether the resourcePools array
    * of the host's root resource pool is not empty.
    * @param hostRef
    *           is the ManagedObjectReference of the hosts to be moved
    * @return True if has a nested RP, false otherwise
    */
   public boolean hostHasNestedRps(ManagedObjectReference hostRef) throws Exception {
      // For a host whose root pool lists two child pools the result is true; a host with no root
      // pool reference yields false without a second query.
      ResultSet resultSet = fetchProperty(hostRef, ROOT_RESOURCE_POOL);
      List<ResourceItem> rootRpResult = resultSet.getItems();
      ManagedObjectReference rootRpMor = (ManagedObjectReference) rootRpResult.get(0).get(ROOT_RESOURCE_POOL);
      return isHasNestedRps(rootRpMor);
   }

   private boolean isHasNestedRps(ManagedObjectReference rootRpMor) {
      boolean hasNestedRps = false;
      if (rootRpMor != null) {
         ResultSet resourcePoolsResultSet = fetchProperty(rootRpMor, CHILD_RESOURCE_POOLS);
         List<ResourceItem> resourcePools = resourcePoolsResultSet.getItems();
         ManagedObjectReference[] resultResourcePool = (ManagedObjectReference[]) resourcePools.get(0).get(CHILD_RESOURCE_POOLS);
         // A null or zero-length children array both count as no nested pools.
         hasNestedRps = resultResourcePool != null && resultResourcePool.length > 0;
      }
      return hasNestedRps;
   }

   public boolean isClusterServiceEnabled(final String servicePropertyName, final ManagedObjectReference targetRef) {
      ResultSet resultSet = fetchProperty(targetRef, servicePropertyName);
      List<ResourceItem> resultResourceItems = resultSet.getItems();
      // The fetched value is cast to Boolean and auto-unboxed, so the property must resolve to a
      // non-null boolean, such as the DRS or DPM enabled flags the services pass.
      return (Boolean) resultResourceItems.get(0).get(servicePropertyName);
   }

   private ResultSet fetchProperty(ManagedObjectReference entity, String propertyName) {
      // Selects the single named property from the entity's own type, filtered on @modelKey equal
      // to the reference, so the result describes just that entity.
      ResultSet resultSet = queryService
            .select(propertyName)
            .from(entity.getType())
            .where(new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, entity))
            .fetch();
      return resultSet;
   }
}
