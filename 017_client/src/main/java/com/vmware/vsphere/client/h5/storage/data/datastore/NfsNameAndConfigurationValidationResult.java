/*
 * Reports the outcome of validating an NFS datastore name and configuration through static
 * factories. An empty validationError means no error. Only the existing-datastore factories set
 * existingDatastore, and they store an optional warning in validationError.
 */
package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class NfsNameAndConfigurationValidationResult {

   // Will be set to empty string if there are no validation errors
   public String validationError;

   // Will be set if datastore with same name and same configuration already exists
   public ManagedObjectReference existingDatastore;

   public static NfsNameAndConfigurationValidationResult newInstanceValidationOk() {
      NfsNameAndConfigurationValidationResult result = new NfsNameAndConfigurationValidationResult();
      result.validationError = "";
      return result;
   }

   /**
    * Leaves existingDatastore null, so the result reads as a plain failure.
    */
   public static NfsNameAndConfigurationValidationResult newInstanceValidationError(String validationError) {
      NfsNameAndConfigurationValidationResult result = new NfsNameAndConfigurationValidationResult();
      result.validationError = validationError;
      return result;
   }

   public static NfsNameAndConfigurationValidationResult newInstanceExistingDatastore(ManagedObjectReference datastore) {
      return newInstanceExistingDatastore(datastore, "");
   }

   /**
    * The warning text goes into validationError, so callers must check existingDatastore to tell a
    * warning from an error.
    */
   public static NfsNameAndConfigurationValidationResult newInstanceExistingDatastore(
         ManagedObjectReference datastore, String validationWarn) {
      NfsNameAndConfigurationValidationResult result = new NfsNameAndConfigurationValidationResult();
      result.validationError = validationWarn;
      result.existingDatastore = datastore;
      return result;
   }
}
