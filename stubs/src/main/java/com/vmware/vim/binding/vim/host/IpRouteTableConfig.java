// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class IpRouteTableConfig extends DataObject {
   private static final long serialVersionUID = 1L;

   public IpRouteOp[] ipRoute;
   public IpRouteOp[] ipv6Route;

   public IpRouteOp[] getIpRoute() {
      return ipRoute;
   }

   public IpRouteOp[] getIpv6Route() {
      return ipv6Route;
   }
}
