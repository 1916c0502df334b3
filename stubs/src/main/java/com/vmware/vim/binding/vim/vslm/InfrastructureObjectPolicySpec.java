// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vslm;

import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class InfrastructureObjectPolicySpec extends DataObject {
   public ManagedObjectReference datastore;
   public ProfileSpec[] profile;
}
