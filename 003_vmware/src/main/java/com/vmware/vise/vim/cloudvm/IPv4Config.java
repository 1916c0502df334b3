package com.vmware.vise.vim.cloudvm;

/**
 * The IPv4 settings of a network interface of the appliance.
 */
public class IPv4Config {
   /**
    * How the interface gets its address.
    */
   public enum Ipv4Mode {
      DHCP, STATIC, UNCONFIGURED
   }

   public String nic;
   public Ipv4Mode mode;
   public String address;
   public int prefix;
   public String defaultGateway;
   /** Whether the settings may be changed. */
   public boolean updateable;
}
