// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.types;

import com.vmware.vim.binding.vmodl.DataObject;

public class TimeSpan extends DataObject {
   public int value;
   public String unit;
}
