// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.view;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@com.vmware.vim.binding.vmodl.wsdlName("ListView")
public interface ListView extends View {
   ManagedObjectReference[] modify(ManagedObjectReference[] add, ManagedObjectReference[] remove);
   ManagedObjectReference[] reset(ManagedObjectReference[] obj);
}
