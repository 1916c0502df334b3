package com.vmware.vsphere.client.logbundle.exception;

import java.io.IOException;

/**
 * Writing a log bundle to the response failed: the download was broken off.
 */
public class WriteIOException extends IOException {
   private static final long serialVersionUID = 1L;

   public WriteIOException(String message, Throwable cause) {
      super(message, cause);
   }
}
