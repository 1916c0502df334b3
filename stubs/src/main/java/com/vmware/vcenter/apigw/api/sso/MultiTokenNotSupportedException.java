// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso;

/** The STS of a domain cannot issue tokens for another domain's principals. */
public class MultiTokenNotSupportedException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public MultiTokenNotSupportedException(String message) {
      super(message);
   }
}
