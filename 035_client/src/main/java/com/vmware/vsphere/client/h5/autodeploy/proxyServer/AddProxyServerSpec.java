package com.vmware.vsphere.client.h5.autodeploy.proxyServer;

/**
 * Spec for addProxyServer method
 */
public class AddProxyServerSpec {
   /**
    * Both fields are plain public data; nothing here checks them for null.
    */
   public String serverGuid;
   public String address;
}
