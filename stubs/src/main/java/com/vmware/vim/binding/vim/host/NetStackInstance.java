// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class NetStackInstance extends DataObject {
   private static final long serialVersionUID = 1L;

   public String key;
   public String name;
   public DnsConfig dnsConfig;
   public IpRouteConfig ipRouteConfig;
   public Integer requestedMaxNumberOfConnections;
   public String congestionControlAlgorithm;
   public IpRouteTableConfig routeTableConfig;

   public IpRouteTableConfig getRouteTableConfig() {
      return routeTableConfig;
   }

   /**
    * Holds only three keys here, while the vSphere API also defines mirror.
    */
   public enum SystemStackKey {
      defaultTcpipStack, vSphereProvisioning, vmotion;
   }
}
