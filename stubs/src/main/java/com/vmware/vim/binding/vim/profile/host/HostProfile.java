// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile.host;

public interface HostProfile {
   public static class CompleteConfigSpec {
   }
   public static class ConfigInfo {
   }
   public static class HostBasedConfigSpec {
   }
   public static class SerializedHostProfileSpec {
   }
   public static class ValidationFailureInfo {
   }
   public static class ValidationState {
      public static class Running {
      }
   }
}
