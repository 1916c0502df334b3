// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ProfilePropertyPath extends DynamicData {
   public String profilePath;
   public String policyId;
   public String parameterId;
   public String policyOptionId;

   public ProfilePropertyPath() {
   }

   public ProfilePropertyPath(String profilePath, String policyId, String parameterId, String policyOptionId) {
      this.profilePath = profilePath;
      this.policyId = policyId;
      this.parameterId = parameterId;
      this.policyOptionId = policyOptionId;
   }

   public String getProfilePath() {
      return profilePath;
   }

   public String getPolicyId() {
      return policyId;
   }

   public String getParameterId() {
      return parameterId;
   }
}
