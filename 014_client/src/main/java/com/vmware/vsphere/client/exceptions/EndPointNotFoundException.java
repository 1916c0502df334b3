package com.vmware.vsphere.client.exceptions;

/**
 * The services found have no endpoint of the type looked up.
 */
public class EndPointNotFoundException extends LookupException {

   private static final long serialVersionUID = 1L;

   public EndPointNotFoundException(String endPointType) {
      super("Endpoint not found: " + endPointType);
   }
}
