// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso;

/** An SSO operation failed; the cause tells why. */
public class SsoServiceException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public SsoServiceException(String message, Throwable cause) {
      super(message, cause);
   }
}
