package com.vmware.vise.vim.cloudvm;

/**
 * The IPv6 settings of a network interface of the appliance.
 */
public class IPv6Config {
   public String nic;
   public boolean dhcp;
   public boolean autoconf;
   public IPv6Address[] addresses;
   public String defaultGateway;
   /** Whether the settings may be changed. */
   public boolean updateable;
}
