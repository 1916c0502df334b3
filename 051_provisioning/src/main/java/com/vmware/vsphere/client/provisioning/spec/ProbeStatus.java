package com.vmware.vsphere.client.provisioning.spec;

/**
 *  The outcome of an HTTP resource probe
 */
public enum ProbeStatus {
   /**
    * The server answered; the response code tells what it answered
    */
   SUCCESS,
   /**
    * The resource is not a valid HTTP(S) resource
    */
   INVALID_SOURCE,
   /**
    * The probe failed for a reason none of the other values names
    */
   FAILURE,
   /**
    * The connection failed or broke
    */
   IO_ERROR,
   /**
    * The secure connection could not be made, e.g. the server's certificate is not trusted
    */
   SSL_ERROR,
   /**
    * The server did not answer in time
    */
   TIMEOUT,
   /**
    * The host name of the resource could not be resolved
    */
   UNKNOWN_HOST
}
