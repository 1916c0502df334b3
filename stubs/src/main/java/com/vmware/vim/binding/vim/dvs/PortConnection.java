// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vmodl.DataObject;

public class PortConnection extends DataObject {
   public String switchUuid;
   public String portgroupKey;
   public String portKey;
}
