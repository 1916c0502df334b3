package com.vmware.vsphere.client.h5.autodeploy.proxyServer;

/**
 * Spec for removeProxyServer method
 */
public class RemoveProxyServerSpec {
   /**
    * The proxy is picked by address alone; no server GUID is carried.
    */
   public String address;
}
