// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class IpRouteEntry extends DataObject {
   private static final long serialVersionUID = 1L;

   public String network;
   public int prefixLength;
   public String gateway;
   public String deviceName;
}
