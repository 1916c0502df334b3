// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.net;

import com.vmware.vim.binding.vmodl.DataObject;

public class IpConfigInfo extends DataObject {
   public IpAddress[] ipAddress;
   public static class IpAddress extends DataObject {
      public String state;
      public String ipAddress;
      public int prefixLength;
   }
}
