// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

public class RoleManagementService {
   public enum Role {
      ;
      public static class Administrator {
      }
      public static class GuestUser {
      }
      public static class RegularUser {
      }
   }
}
