// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

@com.vmware.vim.binding.vmodl.wsdlName("OpaqueNetwork")
public interface OpaqueNetwork extends Network {
   public static class Summary extends Network.Summary {
      public String opaqueNetworkId;
      public String opaqueNetworkType;
      public String getOpaqueNetworkId() {
         return opaqueNetworkId;
      }
      public String getOpaqueNetworkType() {
         return opaqueNetworkType;
      }
   }
}
