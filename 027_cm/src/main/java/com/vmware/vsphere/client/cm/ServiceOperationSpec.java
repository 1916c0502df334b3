package com.vmware.vsphere.client.cm;

/**
 * Service operation spec.
 */
public class ServiceOperationSpec {
   /** The operation of a service. */
   public static enum Operation {
   /**
    * Unlike the server spec, services can also be started and stopped.
    */
   START,
   STOP,
   RESTART
   }

   /** The operation to perform on the service. */
   public Operation operation;

   /** The name of the service. */
   public String serviceName;
}
