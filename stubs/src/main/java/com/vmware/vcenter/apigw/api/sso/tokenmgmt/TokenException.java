// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso.tokenmgmt;

/** A token could not be had. */
public class TokenException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public TokenException(String message, Throwable cause) {
      super(message, cause);
   }
}
