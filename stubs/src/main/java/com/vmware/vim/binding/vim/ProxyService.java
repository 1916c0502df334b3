// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public interface ProxyService {
   public enum AccessMode {
      httpsOnly, httpsWithRedirect;
   }
   public static class EndpointSpec {
   }
   public static class RedirectSpec {
      public enum RedirectType {
         permanent;
      }
   }
}
