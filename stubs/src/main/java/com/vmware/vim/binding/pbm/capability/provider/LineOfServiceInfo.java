// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.provider;

public class LineOfServiceInfo {
   public static class LineOfServiceEnum {
      public static class PERSISTENCE {
      }
   }
}
