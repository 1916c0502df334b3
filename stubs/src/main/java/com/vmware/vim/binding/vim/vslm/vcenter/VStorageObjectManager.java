// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vslm.vcenter;

import com.vmware.vim.binding.vim.vslm.InfrastructureObjectPolicy;
import com.vmware.vim.binding.vim.vslm.InfrastructureObjectPolicySpec;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VStorageObjectManager extends ManagedObject {
   ManagedObjectReference updateVStorageInfrastructureObjectPolicy(InfrastructureObjectPolicySpec spec);
   InfrastructureObjectPolicy[] retrieveVStorageInfrastructureObjectPolicy(ManagedObjectReference datastore);
}
