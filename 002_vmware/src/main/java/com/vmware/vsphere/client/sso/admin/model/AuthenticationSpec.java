package com.vmware.vsphere.client.sso.admin.model;

/**
 * Property bag containing necessary information for authenticating to another domain.
 */
public class AuthenticationSpec {
   /** type of authentication (e.g. password, certificates, etc.) */
   public String authenticationType;
   /** user name */
   public String username;
   /** password */
   public String password;
}
