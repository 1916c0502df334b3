// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class IpRouteConfig extends DataObject {
   private static final long serialVersionUID = 1L;

   public String defaultGateway;
   public String gatewayDevice;
   public String ipV6DefaultGateway;
   public String ipV6GatewayDevice;
}
