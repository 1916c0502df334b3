package com.vmware.vsphere.client.exceptions;

/**
 * A token could not be acquired from the security token service.
 */
public class TokenProviderException extends Exception {

   private static final long serialVersionUID = 1L;

   public TokenProviderException(Throwable cause) {
      super(cause);
   }
}
