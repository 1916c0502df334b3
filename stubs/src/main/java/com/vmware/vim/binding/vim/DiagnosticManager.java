// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface DiagnosticManager extends ManagedObject {
   ManagedObjectReference generateLogBundles(boolean includeDefault, ManagedObjectReference[] host, String[] options);
   public static class BundleInfo extends DataObject {
      public ManagedObjectReference system;
      public String url;
   }
}
