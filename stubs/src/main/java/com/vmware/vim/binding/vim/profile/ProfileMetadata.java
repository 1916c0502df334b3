// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vim.ExtendedDescription;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.TypeName;

public class ProfileMetadata extends DynamicData {
   public TypeName key;
   public String profileTypeName;
   public ExtendedDescription description;
   public ProfileSortSpec[] sortSpec;
   public String profileCategory;
   public String profileComponent;

   public static class ProfileSortSpec extends DynamicData {
      public String policyId;
      public String parameter;
   }
}
