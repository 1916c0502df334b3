/*
 * Moves distributed switches by passing the entities of a move spec and the target location to the
 * shared MoveService, then returning its operation result unchanged.
 */
package com.vmware.vsphere.client.h5.network.dvs.moveto;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vsphere.client.h5.network.MoveNetworkSpec;
import com.vmware.vsphere.client.h5.network.moveto.MoveService;

@SuppressWarnings("unchecked")
public class MoveDvsMutationProvider implements MutationProvider {

   private final MoveService moveService;

   public MoveDvsMutationProvider(
         final MoveService moveService) {
      this.moveService = moveService;
   }

   /**
    * The target location comes in as the first argument and the entities come from spec; this
    * method adds no checks of its own.
    */
   public OperationResult apply(ManagedObjectReference targetLocation, MoveNetworkSpec spec) {
      return moveService.moveEntities(spec.entities, targetLocation);
   }
}
