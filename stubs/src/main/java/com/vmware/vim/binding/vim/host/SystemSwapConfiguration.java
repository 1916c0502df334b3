// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Swap options differ only by subclass, except that the datastore option carries a datastore
 * string.
 */
public class SystemSwapConfiguration extends DataObject {
   private static final long serialVersionUID = 1L;

   public SystemSwapConfiguration.SystemSwapOption[] option;

   public static class SystemSwapOption extends DataObject {
      private static final long serialVersionUID = 1L;

      public int key;
   }

   public static class DisabledOption extends SystemSwapConfiguration.SystemSwapOption {
      private static final long serialVersionUID = 1L;
   }

   public static class HostCacheOption extends SystemSwapConfiguration.SystemSwapOption {
      private static final long serialVersionUID = 1L;
   }

   public static class HostLocalSwapOption extends SystemSwapConfiguration.SystemSwapOption {
      private static final long serialVersionUID = 1L;
   }

   public static class DatastoreOption extends SystemSwapConfiguration.SystemSwapOption {
      private static final long serialVersionUID = 1L;

      public String datastore;
   }
}
