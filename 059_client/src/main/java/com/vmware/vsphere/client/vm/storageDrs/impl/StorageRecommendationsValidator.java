package com.vmware.vsphere.client.vm.storageDrs.impl;

import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.vim.commons.MixedUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageRecommendationsValidator extends StorageRecommendationsManager {

   private static Log _logger = LogFactory.getLog(StorageRecommendationsValidator.class);

   private StoragePlacementSpec _spec;

   public StorageRecommendationsValidator(ManagedObjectReference managedObjectRef,
            StoragePlacementSpec spec) {
      super(managedObjectRef);
      _spec = spec;
   }

   /**
    * Never throws. A failure is logged and stored as a method fault in error, and result is left
    * unset.
    */
   public ValidationResult getValidationResult() {
      ValidationResult validationResult = new ValidationResult();
      try {
         validationResult.result = getDatastoreRecomendations();
      } catch (Exception e) {
         _logger.error(e);
         validationResult.error = MixedUtil.getMethodFault(e);
      }

      return validationResult;
   }

   /**
    * Asks the server for datastore recommendations for the spec given at construction. Exceptions
    * reach the caller.
    */
   public StoragePlacementResult getDatastoreRecomendations() throws Exception {
      StorageResourceManager storageManager = getStorageResourceManager();
      StoragePlacementResult recommendationsResult = storageManager.recommendDatastores(_spec);

      return recommendationsResult;
   }
}
