// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.profile;

public class CapabilityBasedProfile {
   public enum ProfileCategoryEnum {
      ;
      public static class DATA_SERVICE_POLICY {
      }
      public static class REQUIREMENT {
      }
      public static class RESOURCE {
      }
   }
   public static class SystemCreatedProfileType {
      public static class PmemDefaultProfile {
      }
      public static class VVolDefaultProfile {
      }
      public static class VsanDefaultProfile {
      }
   }
}
