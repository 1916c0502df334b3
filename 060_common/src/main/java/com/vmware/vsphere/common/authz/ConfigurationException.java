package com.vmware.vsphere.common.authz;

/**
 * The common services (lookup, token, authorization, privilege metadata) are not configured or not reachable.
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
