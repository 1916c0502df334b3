// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile.host;

import com.vmware.vim.binding.vim.profile.ApplyProfile;

public class HostApplyProfile extends ApplyProfile {
   public String profileVersion;
}
