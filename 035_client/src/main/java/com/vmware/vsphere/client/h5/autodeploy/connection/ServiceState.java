package com.vmware.vsphere.client.h5.autodeploy.connection;

/**
 * Service state reflects an AutoDeploy service instance as it is represented on
 * the server.
 */
public class ServiceState {

   /**
    * The service state reported by the service.
    */
   public boolean isActive;
   
   /**
    * The service initialization error if any.
    */
   public String errorMessage;
};
