/*
 * Turns a datastore move request into a generic managed-entity move. apply copies the spec's
 * entities into a new ManagedEntityMoveSpec and hands it, with the same target location, to the
 * MutationService given at construction.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vsphere.client.h5.storage.spec.MoveDatastoreSpec;
import com.vmware.vsphere.client.mixed.ManagedEntityMoveSpec;

/**
 * Mutation provider for move of datastores
 */
public class MoveDatastoreMutationProvider implements MutationProvider {

   private final MutationService mutationService;

   public MoveDatastoreMutationProvider(final MutationService mutationService) {
      this.mutationService = mutationService;
   }

   /**
    * Only the entities value is carried into the new spec, and the delegated result is returned
    * unchanged.
    */
   public OperationResult apply(ManagedObjectReference targetLocation, MoveDatastoreSpec spec) {
      final ManagedEntityMoveSpec managedEntityMoveSpec = new ManagedEntityMoveSpec();
      managedEntityMoveSpec.entities = spec.entities;
      return mutationService.apply(targetLocation, managedEntityMoveSpec);
   }
}
