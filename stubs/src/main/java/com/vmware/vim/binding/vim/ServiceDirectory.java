// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class ServiceDirectory {
   public static class ServiceEndpoint {
   }
   public enum ServiceProtocol {
      vimApi;
   }
}
