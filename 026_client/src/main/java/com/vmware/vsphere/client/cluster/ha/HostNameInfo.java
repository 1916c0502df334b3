/*
 * Holds a host name, which can be copied from a HostDataModel's name field.
 */
package com.vmware.vsphere.client.cluster.ha;

public class HostNameInfo {
   public String name;

   public HostNameInfo() {
   }

   public HostNameInfo(HostDataModel hostData) {
      name = hostData.name;
   }
}
