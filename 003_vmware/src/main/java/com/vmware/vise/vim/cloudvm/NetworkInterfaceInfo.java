package com.vmware.vise.vim.cloudvm;

/**
 * A network interface of the appliance.
 */
public class NetworkInterfaceInfo {
   /**
    * Whether the interface is up.
    */
   public enum NetworkInterfaceStatus {
      UP, DOWN
   }

   public String name;
   public String mac;
   public NetworkInterfaceStatus status;
}
