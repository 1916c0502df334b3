// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DataObject;

public class IofilterInfo extends DataObject {
   public String vibId;
   public String filterType;
}
