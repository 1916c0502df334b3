package com.vmware.vsphere.client.cm;

/**
 * Information about the active directory. User has a friendly view of that
 * information.
 */
public class ActiveDirectoryInfo {
   /**
    * Name of Windows domain to join.
    */
   public String domain;
   /**
    * Distinguished name of the organizational unit the computer account is to
    * be created in. Leaving this member empty will result in the server
    * installer creating the computer account in the default container for
    * computer objects in the domain.
    */
   public String organizationalUnit;
}
