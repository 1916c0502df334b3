package com.vmware.vsphere.client.storage;

/**
 * Wrapper class for the parameters required for the call to
 * HostAuthenticationManager.updateHostCredentials()
 * Method is used to set/update NFS credentials
 */
public class NfsEditCredentialsSpec {
   /**
    * Both credentials are plain String fields that start null.
    */
   public String userName;
   public String password;
}
