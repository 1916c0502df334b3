package com.vmware.vsphere.common.authz;

/**
 * The privilege metadata of an operation or structure is not available.
 */
public class MetadataUnavailableException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public MetadataUnavailableException(String message) {
      super(message);
   }

   public MetadataUnavailableException(String message, Throwable cause) {
      super(message, cause);
   }
}
