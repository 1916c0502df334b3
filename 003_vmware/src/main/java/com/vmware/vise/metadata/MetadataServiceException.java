package com.vmware.vise.metadata;

/**
 * A failure of the metadata service.
 */
public class MetadataServiceException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public MetadataServiceException(String message) {
      super(message);
   }
}
