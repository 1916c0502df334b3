// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

public class ActiveDirectoryJoinInfo {
   public static class JoinStatus {
      public static class ACTIVE_DIRECTORY_JOIN_STATUS_DOMAIN {
      }
   }
}
