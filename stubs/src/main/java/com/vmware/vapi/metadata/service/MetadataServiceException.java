// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata.service;

/** The metadata service could not be set up. */
public class MetadataServiceException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public MetadataServiceException(String message) {
      super(message);
   }
}
