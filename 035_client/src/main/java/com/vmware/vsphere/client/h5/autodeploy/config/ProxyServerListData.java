/*
 * Proxy entries in the order the proxy list returned them.
 */
package com.vmware.vsphere.client.h5.autodeploy.config;

public class ProxyServerListData {
   public ProxyServerData[] proxyServers;
}
