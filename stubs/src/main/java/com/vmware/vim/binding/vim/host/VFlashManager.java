// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * Each Future overload takes its blocking twin's result type as a Future parameter instead of
 * returning it.
 */
public interface VFlashManager extends ManagedObject {
   void configureHostVFlashCache(VFlashManager.VFlashCacheConfigSpec spec);
   ManagedObjectReference configureVFlashResourceEx(String[] devicePath);
   void configureVFlashResourceEx(String[] devicePath, Future<ManagedObjectReference> result);
   void removeVFlashResource();

   public static class VFlashCacheConfigSpec extends DataObject {
      private static final long serialVersionUID = 1L;

      public String defaultVFlashModule;
      public long swapCacheReservationInGB;
   }

   public static class VFlashResourceRunTimeInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public long usage;
      public long capacity;
   }
}
