// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public interface IscsiManager {
   public static class IscsiDependencyEntity {
   }
   public static class IscsiMigrationDependency {
   }
   public static class IscsiPortInfo {
   }
   public static class IscsiStatus {
   }
}
