// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.profile;

public class CapabilityBasedProfile extends Profile {
   public String profileCategory;
   public CapabilityConstraints constraints;
   public String systemCreatedProfileType;
   public String lineOfService;
   public enum ProfileCategoryEnum {
      REQUIREMENT, RESOURCE, DATA_SERVICE_POLICY;
   }
   public enum SystemCreatedProfileType {
      PmemDefaultProfile, VVolDefaultProfile, VsanDefaultProfile;
   }
}
