/*
 * Routes a move-host request to the move service, taking the cluster path when the target is a
 * ClusterComputeResource and the datacenter-or-folder path for any other target type; either path
 * returns one aggregate OperationResult.
 */
package com.vmware.vsphere.client.h5.host.moveHost;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vsphere.client.h5.host.moveHost.services.MoveHostService;

/**
 * Helper class for choosing an implementation depending on the target entity type and moving the entities.
 */
public class MoveHostMutationProvider implements MutationProvider {

   private final MoveHostService _moveStandaloneHostService;

   public MoveHostMutationProvider(final MoveHostService moveStandaloneHostService) {
      _moveStandaloneHostService = moveStandaloneHostService;
   }

   public OperationResult apply(ManagedObjectReference entity, MoveHostSpec spec) {
      OperationResult opResult;
      final String clusterType = ClusterComputeResource.class.getSimpleName();
      final String targetType = entity.getType();
      // Only simple type names are compared, so a target whose type is "ClusterComputeResource"
      // takes the cluster path and every other type goes to moveHostsToDatacenterOrFolder.
      if (clusterType.equals(targetType)) {
         opResult = _moveStandaloneHostService.moveHostsToCluster(entity, spec);
      } else {
         opResult = _moveStandaloneHostService.moveHostsToDatacenterOrFolder(entity, spec);
      }
      return opResult;
   }
}
