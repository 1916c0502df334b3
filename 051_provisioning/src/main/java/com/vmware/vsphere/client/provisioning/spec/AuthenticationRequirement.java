package com.vmware.vsphere.client.provisioning.spec;

/**
 *  Server authentication requirements for the probe
 */
public enum AuthenticationRequirement {
   /**
    * There is no need for authentication
    */
   NONE,

   /**
    * Basic authentication is supported
    */
   BASIC,

   /**
    * Other type of authentication is required. Currently it does not have any other
    * information about the type of the authentication.
    */
   OTHER,

   /**
    * The authentication requiremens are unknown. This value is used for sources to
    * which a request has not been made.
    */
   UNKNOWN
}
