package com.vmware.vsphere.client.provisioning.spec;

/**
 *  Contains information about the status of a transfer source
 */
public enum TransferSourceStatus {
   /**
    * The source is ready to receive content
    */
   READY,

   /**
    * The source encountered an error while performing the probe operation
    */
   ERROR,

   /**
    * The source requires authentication in order to receive data
    */
   UNAUTHENTICATED,

   /**
    * The status is unknown. This value is used for sources to which a request
    * has not been made.
    */
   UNKNOWN
}
