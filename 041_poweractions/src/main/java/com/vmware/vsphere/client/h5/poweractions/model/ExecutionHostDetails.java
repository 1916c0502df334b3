package com.vmware.vsphere.client.h5.poweractions.model;

/**
 * Class that encapsulates details for a powercli execution host
 */
public class ExecutionHostDetails {
   public String hostIpAddress;
   public String hostName;
   public String hostVersion;
   /**
    * Primitive boolean, so an unset host reads as unavailable (false).
    */
   public boolean isAvailable;
   public String errorMessage;
}
