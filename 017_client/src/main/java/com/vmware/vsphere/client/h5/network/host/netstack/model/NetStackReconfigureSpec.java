/*
 * Carries the requested changes to one network stack, keyed by instance key: name, connection
 * limit, congestion control, a nested DNS spec and an IP route config.
 */
package com.vmware.vsphere.client.h5.network.host.netstack.model;

import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class NetStackReconfigureSpec {
   public String name;
   public Integer requestedMaxNumberOfConnections;
   public String congestionControlAlgorithm;
   public DnsReconfigureSpec dnsConfig;
   public IpRouteConfig ipRouteConfig;

   public String netStackInstanceKey;

   @Dto
   public static class DnsReconfigureSpec {
      public String hostName;
      public String domainName;
      public String searchDomains;
      public String preferredDns;
      public String alternateDns;
      /**
       * Boxed, so null can mean the DHCP choice was left unset.
       */
      public Boolean isDhcpEnabled;
      public String selectedVnic;
   }
}
