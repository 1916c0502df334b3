// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.types;

import com.vmware.vim.binding.vmodl.DataObject;

public class Range extends DataObject {
   public Object min;
   public Object max;
}
