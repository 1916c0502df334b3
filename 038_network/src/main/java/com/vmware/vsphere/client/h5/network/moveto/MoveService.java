/*
 * Moves managed entities through the generic MutationService and checks whether a set of query
 * results shares one datacenter. moveEntities turns any exception into a fault on the returned
 * OperationResult instead of throwing it. areObjectsFromOneDc compares each item's dc property
 * with that of the first item.
 */
package com.vmware.vsphere.client.h5.network.moveto;

import com.vmware.cis.data.api.ResourceItem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.mixed.ManagedEntityMoveSpec;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * service, that performs the move datacenter entity to folder.
 */
public class MoveService {

   private static final String DC_PROPERTY = "dc";
   private final MutationService mutationService;
   private static Log _logger = LogFactory.getLog(MoveService.class);

   public MoveService(final MutationService mutationService) {
      this.mutationService = mutationService;
   }

   public OperationResult moveEntities(final ManagedObjectReference[] entitiesToMove,
                                       final ManagedObjectReference targetLocation) {
      OperationResult opResult = new OperationResult();

      ManagedEntityMoveSpec spec = new ManagedEntityMoveSpec();
      spec.entities = entitiesToMove;

      try {
         opResult = mutationService.apply(targetLocation, spec);

      } catch (Exception e) {
         // On failure, the fresh OperationResult created above carries the fault, so the caller
         // receives a result object instead of an exception.
         opResult.error = MixedUtil.getMethodFault(e);
         _logger.error(String.format("Error moving the dvs: %s", e.toString()));
      }

      return opResult;
   }

   /**
    * An empty or null list counts as a single datacenter and returns true, while a null dc on the
    * first item returns false. Example: dc values A, A, B return false at the third item.
    */
   public boolean areObjectsFromOneDc(final List<ResourceItem> resourceItems) {

      if (CollectionUtils.isNotEmpty(resourceItems)) {
         ManagedObjectReference firstElementDatacenter =
                                 (ManagedObjectReference) resourceItems.get(0).get(DC_PROPERTY);
         if (firstElementDatacenter == null) {
            return false;
         }

         for (ResourceItem item : resourceItems) {
            if (!firstElementDatacenter.equals(item.get(DC_PROPERTY))) {
               return false;
            }
         }
      }
      return true;
   }
}
