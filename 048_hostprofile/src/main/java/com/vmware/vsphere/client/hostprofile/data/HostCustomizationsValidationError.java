package com.vmware.vsphere.client.hostprofile.data;

/**
 * The error of an update of host customizations whose values did not pass validation; the
 * per-property messages travel in the operation result.
 */
public class HostCustomizationsValidationError extends Exception {
   private static final long serialVersionUID = 1L;

   public HostCustomizationsValidationError(String message) {
      super(message);
   }
}
