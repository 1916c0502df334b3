// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.check;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class Result extends DynamicData {
   public ManagedObjectReference vm;
   public ManagedObjectReference host;
   public Exception[] warning;
   public Exception[] error;

   public ManagedObjectReference getHost() {
      return host;
   }

   public Exception[] getWarning() {
      return warning;
   }

   public Exception[] getError() {
      return error;
   }
}
