package com.vmware.vsphere.client.cm;

import com.vmware.vise.vim.cloudvm.DnsServerConfig;
import com.vmware.vise.vim.cloudvm.IPv4Config;
import com.vmware.vise.vim.cloudvm.IPv6Config;

/**
 * Container for all editable networking settings. Dependant options should be
 * handled by appliance backend.
 */
public class ServerEditNetworkingSpec {
   /**
    * Fully qualified hostname.
    */
   public String hostname;
   /**
    * List of search domains.
    */
   public String[] domains;
   /**
    * The DNS config
    */
   public DnsServerConfig dnsConfig;
   /**
    * The list of IPv4 addresses the users wants to set.
    */
   public IPv4Config[] ipv4Config;
   /**
    * The list of IPv6 addresses the users wants to set
    */
   public IPv6Config[] ipv6Config;
}
