/*
 * Checked exception carrying a message and the underlying exception as its cause.
 */
package com.vmware.vsphere.client.h5.vm;

public class EnvironmentBrowserUnavailableException extends Exception {
   private static final long serialVersionUID = 1L;

   public EnvironmentBrowserUnavailableException(String message, Exception exception) {
      super(message, exception);
   }
}
