package com.vmware.vise.vim.cloudvm;

/**
 * How the appliance gets its DNS servers, and the servers.
 */
public class DnsServerConfig {
   /**
    * How the DNS servers are set.
    */
   public enum Mode {
      DHCP, STATIC
   }

   public Mode mode;
   public String[] servers;
}
