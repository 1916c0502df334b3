// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.check;

import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Has no migrate check, unlike the library's checker.
 */
public interface ProvisioningChecker extends ManagedObject {
   ManagedObjectReference checkRelocate(ManagedObjectReference vm, RelocateSpec spec, String[] testType);
   ManagedObjectReference checkClone(ManagedObjectReference vm, ManagedObjectReference folder, String name, CloneSpec spec, String[] testType);
}
