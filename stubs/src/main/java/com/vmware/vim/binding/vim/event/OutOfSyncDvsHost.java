// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("OutOfSyncDvsHost")
public class OutOfSyncDvsHost extends Event {
   public DvsOutOfSyncHostArgument[] hostOutOfSync;
}
