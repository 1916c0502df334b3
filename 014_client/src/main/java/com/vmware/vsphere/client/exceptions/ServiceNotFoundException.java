package com.vmware.vsphere.client.exceptions;

/**
 * The component manager knows no service of the type looked up.
 */
public class ServiceNotFoundException extends LookupException {

   private static final long serialVersionUID = 1L;

   public ServiceNotFoundException(String serviceType) {
      super("Service not found: " + serviceType);
   }
}
