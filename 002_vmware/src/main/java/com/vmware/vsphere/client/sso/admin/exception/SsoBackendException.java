package com.vmware.vsphere.client.sso.admin.exception;

/**
 * Failure to contact backend: communication failed, user has no access etc.
 */
public class SsoBackendException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * The message is expected to be already localized. No cause is attached.
    */
   public SsoBackendException(String message) {
      super(message);
   }
}
