package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;
import com.vmware.vsphere.client.vm.migration.LocationSpec;
import com.vmware.vsphere.client.vm.migration.LocationSpecPair;
import com.vmware.vsphere.client.vm.storageDrs.impl.StorageRecommendationsManager;
import com.vmware.vsphere.client.vm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class to call VM relocation API for current VM migration service implementation
 */
class VmRelocator {

   private static Log _logger = LogFactory.getLog(VmRelocator.class);


   /**
    * Invokes the VM relocate API if a {@link LocationSpec} is specified.
    */
   public static OperationResult relocateVm(ManagedObjectReference entity,
         LocationSpec spec, DataService dataService,
         ServiceLocatorFactory serviceLocatorFactory) {
      // The entity is set first so that every result, including error results, names the VM.
      OperationResult operationResult = new OperationResult();
      operationResult.entity = entity;
      String errorMsg = null;

      // A null entity returns an invalid-entity fault, with no log entry and no exception.
      if (entity == null) {
         operationResult.error = Util.getInvalidEntityFault();
         return operationResult;
      }

      try {
         // instanceof also rejects a null spec. The exception thrown here is caught below and
         // turned into a method fault.
         if (!(spec instanceof LocationSpec)) {
            errorMsg = Util
                  .getLocalizedString("error.locationSpecRequired");
            throw new IllegalArgumentException(errorMsg);
         }

         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(entity);
         LocationSpec locationSpec = (LocationSpec) spec;
         ManagedObjectReference taskRef = null;

         // Cancel the recommendations the spec asks to cancel.
         if (!ArrayUtil.isNullOrEmpty(locationSpec.cancelRecommendations)) {
            // Cancellation runs before the cancel-only check, so a cancel-only spec still cancels.
            cancelDRSRecommendations(entity, locationSpec);
         }

         // If the spec only cancels recommendations, there is
         // nothing to relocate.
         if (isCancelRecommendationOnlySpec(locationSpec)) {
            return operationResult;
         }

         LocationSpecPair locationSpecPair = new LocationSpecPair();
         locationSpecPair.entity = entity;
         locationSpecPair.spec = locationSpec;

         // Calculate xvc information if the vc/entity is not in the correct
         // location;
         Util.populateSpecWithXvcInfo(locationSpecPair, true, dataService, serviceLocatorFactory);

         Util.keepCurrentVmPoolIfPossible(locationSpecPair, dataService);


         // A null relocateSpec reaches this point only if the spec has recommendations or has
         // nothing to cancel. Any cancellation above has already been sent and is not reverted
         // when this throws.
         if (locationSpec.relocateSpec == null) {
            errorMsg = Util
                  .getLocalizedString("error.relocateSpecNotProvided");
            throw new IllegalArgumentException(errorMsg);
         }

         // Apply the storage DRS recommendations if there are any,
         // otherwise relocate the VM directly.
         if (!ArrayUtil.isNullOrEmpty(locationSpec.recommendations)) {
            taskRef = relocateViaDrs(entity, locationSpec);
         } else {
            taskRef = vm.relocate(locationSpec.relocateSpec, locationSpec.priority);
         }

         operationResult.task = taskRef;
      } catch (Exception ex) {
         _logger.error("Exception occurred during relocation of VM " + ManagedObjectUtil.morefToString(entity), ex);
         operationResult.error = MixedUtil.getMethodFault(ex);
      }

      return operationResult;
   }


   /**
    * Returns the task that applies the recommendations. That task becomes the operation's task in
    * place of a relocate task.
    */
   private static ManagedObjectReference relocateViaDrs(
         ManagedObjectReference vm,
         LocationSpec spec) throws Exception {
      // No need to handle errors. Those will be caught by relocateVm.
      StorageRecommendationsManager sdrsMgr = new StorageRecommendationsManager(vm);
      ManagedObjectReference retVal = sdrsMgr.applyDatastoreRecommendations(spec.recommendations);
      return retVal;
   }

   private static void cancelDRSRecommendations(
         ManagedObjectReference vm,
         LocationSpec spec) throws Exception {
      // No need to handle errors. Those will be caught by relocateVm.
      StorageRecommendationsManager sdrsMgr = new StorageRecommendationsManager(vm);
      sdrsMgr.cancelDatastoreRecommendations(spec.cancelRecommendations, true);
   }

   /**
    * True only when there is nothing to relocate or apply but there is something to cancel.
    */
   private static boolean isCancelRecommendationOnlySpec(LocationSpec spec) {
      return spec.relocateSpec == null &&
            ArrayUtil.isNullOrEmpty(spec.recommendations) &&
            !ArrayUtil.isNullOrEmpty(spec.cancelRecommendations);
   }
}
