/*
 * Checked exception for SSO admin failures, built from a message, a cause, or both, each passed to
 * Exception.
 */
package com.vmware.vsphere.client.sso.admin;

public class SsoException extends Exception {
   private static final long serialVersionUID = 1L;
   
   public SsoException(Throwable cause) {
      super(cause);
   }
   
   public SsoException(String message) {
      super(message);
   }
   
   public SsoException(String message, Throwable cause) {
      super(message, cause);
   }
}
