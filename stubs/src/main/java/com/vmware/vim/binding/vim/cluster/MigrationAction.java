// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

public class MigrationAction extends Action {
   public DrsMigration drsMigration;

   public DrsMigration getDrsMigration() {
      return drsMigration;
   }
}
