// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings;

/** The base of the errors a vAPI operation reports. */
public class ApiError extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ApiError() {
   }

   public ApiError(String message) {
      super(message);
   }
}
