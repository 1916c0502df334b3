// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.profile.ProfileId;

public class CapabilityProfileRequirement extends Requirement {
   public ProfileId profileId;
}
