// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@com.vmware.vim.binding.vmodl.wsdlName("VirtualMachineSnapshot")
public interface Snapshot extends ManagedObject {
   ManagedObjectReference remove(boolean removeChildren, Boolean consolidate);
   void rename(String name, String description);
   ManagedObjectReference revert(ManagedObjectReference host, Boolean suppressPowerOn);
}
