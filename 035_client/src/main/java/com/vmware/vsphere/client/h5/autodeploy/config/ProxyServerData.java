/*
 * One proxy entry; address stays null when fetching it fails.
 */
package com.vmware.vsphere.client.h5.autodeploy.config;

public class ProxyServerData {
   public String address;
}
