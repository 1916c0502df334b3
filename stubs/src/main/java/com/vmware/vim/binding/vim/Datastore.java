// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public interface Datastore {
   public static class Capability {
   }
   public static class HostMount {
   }
   public static class Info {
   }
   public static class Summary {
      public enum MaintenanceModeState {
         normal;
      }
   }
}
