package com.vmware.vise.util;

/**
 * Thrown when a server's version is not supported.
 */
public class UnsupportedVersionException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public UnsupportedVersionException(String message) {
      super(message);
   }
}
