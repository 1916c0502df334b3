// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface CacheConfigurationManager extends ManagedObject {
   ManagedObjectReference configureCache(CacheConfigurationManager.CacheConfigurationSpec spec);
   CacheConfigurationManager.CacheConfigurationInfo[] getCacheConfigurationInfo();

   public static class CacheConfigurationInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference key;
      public Long swapSize;
   }

   public static class CacheConfigurationSpec extends DataObject {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference datastore;
      public Long swapSize;
   }
}
