package com.vmware.vsphere.vcde.scm;

/**
 * A configuration value cannot be read, written or validated, or the configuration store is not
 * reachable.
 */
public class ConfigurationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ConfigurationException(String message) {
      super(message);
   }

   public ConfigurationException(String message, Throwable cause) {
      super(message, cause);
   }
}
