/*
 * Carries the outcome of a resource pool tree restore check: one ValidationResultType and, for the
 * missing-privileges case, a list of VM strings.
 */
package com.vmware.vsphere.client.cluster.rp;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Contains result from RP tree restore validation call
 *
 */
public class RestoreRpTreeValidationResult {

   /**
    * SUCCESS is the only non-error outcome; each of the other five values names a reason the
    * restore cannot go ahead.
    */
   public enum ValidationResultType {
      SUCCESS,
      DIFFERENT_CLUSTER_ERROR,
      DRS_DISABLED_ERROR,
      HAS_CHILD_RP_ERROR,
      DESERIALIZATION_ERROR,
      VMS_WITH_MISSING_PRIVILEGES_ERROR
   }

   private ValidationResultType _validationResultType;
   private List<String> _vmIdsWithMissingPrivileges;

   /**
    * Leaves both fields null, so getValidationResultType returns null until the setter is called;
    * the setters, unlike the other constructors, accept null.
    */
   public RestoreRpTreeValidationResult() {
   }

   public RestoreRpTreeValidationResult(ValidationResultType validationResultType) {
      Validate.notNull(validationResultType);
      this._validationResultType = validationResultType;
   }

   /**
    * Both arguments must be non-null; the list is stored as given, not copied.
    */
   public RestoreRpTreeValidationResult(
         ValidationResultType validationResultType,
         List<String> vmIdsWithMissingPrivileges) {
      Validate.notNull(validationResultType);
      Validate.notNull(vmIdsWithMissingPrivileges);
      this._validationResultType = validationResultType;
      this._vmIdsWithMissingPrivileges = vmIdsWithMissingPrivileges;
   }

   public ValidationResultType getValidationResultType() {
      return _validationResultType;
   }

   public void setValidationResultType(
         ValidationResultType validationResultType) {
      this._validationResultType = validationResultType;
   }

   public List<String> getVmIdsWithMissingPrivileges() {
      return _vmIdsWithMissingPrivileges;
   }

   public void setVmIdsWithMissingPrivileges(
         List<String> vmIdsWithMissingPrivileges) {
      this._vmIdsWithMissingPrivileges = vmIdsWithMissingPrivileges;
   }

}
