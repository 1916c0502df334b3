// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

public class EntityBackup {
   public static class Config {
   }
   public enum EntityType {
      distributedVirtualPortgroup, distributedVirtualSwitch;
   }
   public enum ImportType {
      applyToEntitySpecified, createEntityWithNewIdentifier, createEntityWithOriginalIdentifier;
   }
}
