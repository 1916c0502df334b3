// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.vmodl.DataObject;

public class PropertyInstance extends DataObject {
   public String id;
   public String operator;
   public Object value;
}
