package com.vmware.vsphere.client.provisioning.spec;

/**
 *  Tells where the server has found the credentials for the probe
 */
public enum CredentialsSource {

   /**
    * The probed URL is considered to have all the needed information in the URL itself.
    */
   SOURCE_URL,

   /**
    * The server has gotten the needed parameters trough the request parameters
    */
   REQUEST_PARAMETER,

   /**
    * The source does not require credentials
    */
   NONE
}
