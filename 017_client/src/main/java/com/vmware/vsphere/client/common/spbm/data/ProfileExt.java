/*
 * Pairs a storage profile with a flag telling whether it is restricted.
 */
package com.vmware.vsphere.client.common.spbm.data;

import com.vmware.vim.binding.pbm.profile.Profile;

public class ProfileExt {
   public Profile profile;
   public Boolean isRestricted;
}
