// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vsan.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class FaultDomainInfo extends DataObject {
   public String name;
}
