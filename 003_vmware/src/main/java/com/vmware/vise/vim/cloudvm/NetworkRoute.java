package com.vmware.vise.vim.cloudvm;

/**
 * A network route of the appliance.
 */
public class NetworkRoute {
   public String destination;
   public int prefix;
   public String gateway;
   public String nic;
}
