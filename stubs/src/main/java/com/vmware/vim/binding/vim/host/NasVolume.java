// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class NasVolume {
   public static class SecurityType {
      public static class SEC_KRB5 {
      }
      public static class SEC_KRB5I {
      }
   }
   public static class Specification {
   }
   public static class UserInfo {
   }
}
