// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VirtualDiskManager extends ManagedObject {
   ManagedObjectReference inflateVirtualDisk(String name, ManagedObjectReference datacenter);
}
