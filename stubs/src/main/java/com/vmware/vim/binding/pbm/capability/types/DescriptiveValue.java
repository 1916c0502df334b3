// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.types;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.vmodl.DataObject;

public class DescriptiveValue extends DataObject {
   public ExtendedElementDescription description;
   public Object value;
}
