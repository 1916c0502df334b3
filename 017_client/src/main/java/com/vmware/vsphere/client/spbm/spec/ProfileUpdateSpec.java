/*
 * Wraps a capability-based profile update spec; reapplyProfile stays false unless the caller sets
 * it.
 */
package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileUpdateSpec;

public class ProfileUpdateSpec {
   public CapabilityBasedProfileUpdateSpec updateSpec;
   public boolean reapplyProfile = false;
}
