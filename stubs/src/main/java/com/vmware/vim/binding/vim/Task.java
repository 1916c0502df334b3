// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

@com.vmware.vim.binding.vmodl.wsdlName("Task")
public interface Task extends ManagedObject {
   TaskInfo getInfo();
   void cancel();
}
