// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.DataObject;

public class Service extends DataObject {
   public String serviceName;
   public ServiceEndpoint[] endpoints;
}
