/*
 * Moves the entities listed in MoveNetworkSpec to the target location by handing them to
 * MoveService, which returns either the operation result or the captured fault.
 */
package com.vmware.vsphere.client.h5.network.moveto;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vsphere.client.h5.network.MoveNetworkSpec;

public class MoveNetworkMutationProvider implements MutationProvider {

   private final MoveService moveService;

   public MoveNetworkMutationProvider(final MoveService moveService) {
      this.moveService = moveService;
   }

   public OperationResult apply(ManagedObjectReference targetLocation, MoveNetworkSpec spec) {
      return moveService.moveEntities(spec.entities, targetLocation);
   }
}
