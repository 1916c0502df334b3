/*
 * One connection as produced by FirewallInfoConverter: service name and key, daemon status,
 * enabled flag, IP list as text and raw form, and inbound and outbound port details.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.vim.binding.vim.host.Ruleset;

public class FirewallConnection {
   public String serviceName;
   public String serviceKey;
   public Boolean daemonStatus;
   public boolean enabled;
   public String ipList;
   public String group;
   public Ruleset.IpList rawIpList;
   public FirewallConnectionDirectionInfo inboundDirectionInfo;
   public FirewallConnectionDirectionInfo outboundDirectionInfo;
}
