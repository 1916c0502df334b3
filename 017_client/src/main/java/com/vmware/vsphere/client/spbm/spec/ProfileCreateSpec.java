/*
 * Wraps a capability-based profile create spec together with a reference to a root folder.
 */
package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ProfileCreateSpec {
   public ManagedObjectReference vcRootFolder;
   public CapabilityBasedProfileCreateSpec spec;
}
