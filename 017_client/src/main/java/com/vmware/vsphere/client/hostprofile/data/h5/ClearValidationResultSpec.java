package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Clear Validation result data transfer object
 */

public class ClearValidationResultSpec {
   /**
    * Host profile whose stored validation result is to be cleared.
    */
   public ManagedObjectReference hostProfile;
}
