// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@com.vmware.vim.binding.vmodl.wsdlName("TaskManager")
public interface TaskManager extends ManagedObject {
   ManagedObjectReference createCollector(TaskFilterSpec filter);
}
