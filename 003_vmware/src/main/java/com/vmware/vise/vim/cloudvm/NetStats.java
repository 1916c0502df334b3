package com.vmware.vise.vim.cloudvm;

/**
 * The traffic of a network interface of the appliance; -1 when unknown.
 */
public class NetStats {
   public String nic;
   public long rxBytes;
   public long rxPackets;
   public long txBytes;
   public long txPackets;
}
