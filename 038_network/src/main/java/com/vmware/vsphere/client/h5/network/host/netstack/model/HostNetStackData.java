package com.vmware.vsphere.client.h5.network.host.netstack.model;

/**
 * Data of the host net stacks.
 */
public class HostNetStackData {

   public boolean multipleNetworkStackInstanceSupported;
   public boolean ipv6Enabled;

   /**
    * May be null; the two flags default to false.
    */
   public NetStackItem[] netStackItems;
}
