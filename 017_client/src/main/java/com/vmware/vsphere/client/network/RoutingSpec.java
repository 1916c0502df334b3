package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.vim.host.IpRouteConfig;

/**
 * The parameter object sent to update the routing configuration
 * for the kernel and service console TCP/IP stacks.
 */
public class RoutingSpec {
   public IpRouteConfig ipRouteConfig;
   /**
    * Each stack has its own IpRouteConfig, and either may be null.
    */
   public IpRouteConfig consoleIpRouteConfig;
}
