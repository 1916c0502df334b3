package com.vmware.vsphere.client.cm;

/**
 * Server operation spec.
 */
public class ServerOperationSpec {
   /** The operation of a server. */
   public static enum Operation {
   /**
    * RESTART is the only operation a server spec can carry.
    */
   RESTART
   }

   /** The operation to perform on the server. */
   public Operation operation;

   /** Optional reason for the operation. */
   public String reason;

}
