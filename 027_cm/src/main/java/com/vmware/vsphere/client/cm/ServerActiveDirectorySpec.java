package com.vmware.vsphere.client.cm;

import com.vmware.vise.core.model.annotation.optional;

/**
 * Active Directory settings.
 */
public class ServerActiveDirectorySpec {
   public String domain;
   /**
    * Distinguished name of the organizational unit the computer account is to
    * be created in. Leaving this member empty will result in the server
    * installer creating the computer account in the default container for
    * computer objects in the domain.
    */
   public @optional String organizationalUnit;
   /**
    * Only organizationalUnit is marked optional; domain, username and password carry no such
    * annotation.
    */
   public String username;
   public String password;
}
