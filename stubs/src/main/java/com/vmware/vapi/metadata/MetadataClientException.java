// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata;

/** Metadata of a component could not be had. */
public class MetadataClientException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public MetadataClientException(String message) {
      super(message);
   }
}
