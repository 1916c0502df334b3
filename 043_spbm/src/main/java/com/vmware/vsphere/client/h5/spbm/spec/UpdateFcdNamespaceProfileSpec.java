package com.vmware.vsphere.client.h5.spbm.spec;

import com.vmware.vim.binding.pbm.profile.ProfileId;

/**
 * Helper class holding the arguments of UpdateFcdNamespaceProfile service
 * operation.
 */
public class UpdateFcdNamespaceProfileSpec {
   /**
    * Id of the storage profile to be used as FCD namespace profile.
    */
   public ProfileId profileId;
}
