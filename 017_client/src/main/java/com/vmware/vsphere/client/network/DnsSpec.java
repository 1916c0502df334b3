package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.vim.host.DnsConfig;

/**
 * The parameter object sent to update the DNS configuration.
 */
public class DnsSpec {
   /**
    * Wraps the host DnsConfig, which stays null until the caller fills it in.
    */
   public DnsConfig config;
}
