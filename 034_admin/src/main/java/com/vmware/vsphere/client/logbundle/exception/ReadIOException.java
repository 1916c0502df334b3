package com.vmware.vsphere.client.logbundle.exception;

import java.io.IOException;

/**
 * Reading a log bundle from its URL failed.
 */
public class ReadIOException extends IOException {
   private static final long serialVersionUID = 1L;

   public ReadIOException(String message, Throwable cause) {
      super(message, cause);
   }
}
