// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vslm;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class InfrastructureObjectPolicy extends DataObject {
   public String id;
   public ManagedObjectReference datastore;
   public String profileId;
}
