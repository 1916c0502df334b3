// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.vmodl.DataObject;

public class SubProfileCapabilityConstraints extends CapabilityConstraints {
   public SubProfileCapabilityConstraints.SubProfile[] subProfiles;
   public static class SubProfile extends DataObject {
      public String name;
      public CapabilityInstance[] capability;
   }
}
