package com.vmware.vsphere.client.sso.admin.exception;

/**
 * Thrown due expected lack of permissions on the SSO side.
 */
public class SsoPermissionException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * The message is already localized, and no cause is attached.
    */
   public SsoPermissionException(String message) {
      super(message);
   }
}
