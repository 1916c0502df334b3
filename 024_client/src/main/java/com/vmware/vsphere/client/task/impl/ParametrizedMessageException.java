package com.vmware.vsphere.client.task.impl;

/**
 * A parametrized message allows to create parametrized messages, similar to the format()
 * java utility.
 */
public class ParametrizedMessageException extends Exception {
   
   private static final long serialVersionUID = 1L; 
   
   
   private final String[] messageParameters;

   public String[] getMessageParameters() {
      // The stored array is returned as is, so changes to it show in this exception.
      return messageParameters;
   }

   /**
    * The message is a key. At least one parameter is required, otherwise construction throws
    * IllegalArgumentException.
    */
   public ParametrizedMessageException(String messageKey, String... messageParams) {
      super(messageKey);
      if (messageParams == null || messageParams.length == 0) {
         throw new IllegalArgumentException("parameter array is null or empty");
      }
      this.messageParameters = messageParams;
   }
}
