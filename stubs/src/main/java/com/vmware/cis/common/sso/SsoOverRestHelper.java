// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.common.sso;

/** Helpers of SSO over REST. */
public class SsoOverRestHelper {
   /** A request could not be authenticated. */
   public static class SsoOverRestHelperException extends RuntimeException {
      private static final long serialVersionUID = 1L;

      public SsoOverRestHelperException(String message) {
         super(message);
      }
   }
}
