// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vsan.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class ConfigInfo extends DataObject {
   public Boolean enabled;
   public NetworkInfo networkInfo;
   public FaultDomainInfo faultDomainInfo;
   public static class NetworkInfo extends DataObject {
      public PortConfig[] port;
      public static class PortConfig extends DataObject {
         public String device;
      }
   }
}
