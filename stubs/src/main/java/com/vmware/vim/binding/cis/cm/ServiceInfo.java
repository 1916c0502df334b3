// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.cis.cm;

public class ServiceInfo {
   public static class ServiceField {
      public static class SERVICE_TYPE {
      }
   }
}
