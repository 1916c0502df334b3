// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.types;

import com.vmware.vim.binding.vmodl.DataObject;

public class DiscreteSet extends DataObject {
   public Object[] values;
}
