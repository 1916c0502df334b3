// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.guest;

public class AliasManager {
   public static class GuestAuthAliasInfo {
   }
   public static class GuestAuthNamedSubject {
   }
   public static class GuestAuthSubject {
   }
   public static class GuestMappedAliases {
   }
}
