/*
 * Pairs one host reference with the apply-configuration spec to use when remediating that host.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class H5HostRemediationSpec {
   public ManagedObjectReference hostMor;
   public ProfileManager.ApplyHostConfigSpec applyHostConfigSpec;
}
