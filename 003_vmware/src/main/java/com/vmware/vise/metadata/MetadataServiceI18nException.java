package com.vmware.vise.metadata;

/**
 * A failure to localize a descriptor.
 */
public class MetadataServiceI18nException extends MetadataServiceException {
   private static final long serialVersionUID = 1L;

   private final transient Descriptor _descriptor;

   public MetadataServiceI18nException(String message, Descriptor descriptor) {
      super(message);
      _descriptor = descriptor;
   }

   /** @return the descriptor that could not be localized */
   public Descriptor getDescriptor() {
      return _descriptor;
   }
}
