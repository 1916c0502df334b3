package com.vmware.vsphere.client.h5.perspective.exception;

import com.vmware.vsphere.client.h5.perspective.util.PerspectiveUtil;

/**
 * Represents an exception thrown by the logic in the component
 */
public class PerspectiveException extends Exception {

   /**
    * Key for the localized text. The constructor's message is not part of the localized exception.
    */
   private final String errorMessageLocalizationKey;
   private String[] errorMessageAttributes;

   /**
    * Constructs a new exception
    */
   public PerspectiveException(String message, String errorMessageLocalizationKey) {
      super(message);
      this.errorMessageLocalizationKey = errorMessageLocalizationKey;
   }

   /**
    * Constructs a new exception and provides additional attributes for the
    * error message
    */
   public PerspectiveException(String message, String errorMessageLocalizationKey,
            String[] errorMessageAttributes) {
      super(message);
      this.errorMessageLocalizationKey = errorMessageLocalizationKey;
      this.errorMessageAttributes = errorMessageAttributes;
   }

   /**
    * The new exception carries only the localized text, without this exception as its cause.
    */
   public Exception getLocalizedException() {
      return new Exception(getLocalizedErrorMessage());
   }

   private String getLocalizedErrorMessage() {
      // Attributes are applied only when at least one is given. Null or empty attributes use the
      // plain lookup.
      if (errorMessageAttributes != null && errorMessageAttributes.length > 0) {
         return PerspectiveUtil.getLocalizedString(errorMessageLocalizationKey,
                  errorMessageAttributes);
      }

      return PerspectiveUtil.getLocalizedString(errorMessageLocalizationKey);
   }
}
