/*
 * Pairs one profile spec with an array of VM references in a single request.
 */
package com.vmware.vsphere.client.spbm.spec;

import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ProfileBatchAssignmentSpec {
   public ProfileSpec profileSpec;
   public ManagedObjectReference[] vmRefs;
}
