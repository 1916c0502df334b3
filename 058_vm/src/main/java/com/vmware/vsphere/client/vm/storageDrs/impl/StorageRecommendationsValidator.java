/*
 * Asks the server's storage resource manager for datastore placement recommendations for one
 * placement spec fixed at construction. The manager lookup comes from the inherited
 * getStorageResourceManager, which caches it after the first call. getValidationResult wraps the
 * request so callers receive a ValidationResult holding either the result or a fault instead of an
 * exception.
 */
package com.vmware.vsphere.client.vm.storageDrs.impl;

import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.vim.commons.MixedUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageRecommendationsValidator extends StorageRecommendationsManager {
   private static Log _logger = LogFactory.getLog(StorageRecommendationsValidator.class);

   /**
    * Sent unchanged with every request.
    */
   private StoragePlacementSpec _spec;

   public StorageRecommendationsValidator(ManagedObjectReference managedObjectRef,
         StoragePlacementSpec spec) {
      super(managedObjectRef);
      _spec = spec;
   }

   /**
    * Retrieves the storage recommendations for a virtual machine.
    * 
    * @return
    */
   public ValidationResult getValidationResult() {
      ValidationResult validationResult = new ValidationResult();
      try {
         // Any failure, in the lookup or the server call, is logged and converted to a method
         // fault in error, leaving result unset.
         validationResult.result = this.getDatastoreRecomendations();
      } catch (Exception e) {
         _logger.error(e);
         validationResult.error = MixedUtil.getMethodFault(e);
      }
      return validationResult;
   }

   /**
    * Retrieves the storage recommendations for a virtual machine.
    * 
    * @return
    * @throws Exception
    */
   public StoragePlacementResult getDatastoreRecomendations() throws Exception {
      StorageResourceManager storageManager = getStorageResourceManager();
      StoragePlacementResult recommendationsResult = storageManager.recommendDatastores(_spec);
      return recommendationsResult;
   }
}
