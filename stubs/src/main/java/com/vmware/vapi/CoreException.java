// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi;

public class CoreException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public CoreException(String message) {
      super(message);
   }
}
