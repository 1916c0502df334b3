// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.vmodl.DataObject;

public class PropertyMetadata extends DataObject {
   public String id;
   public ExtendedElementDescription summary;
   public TypeInfo type;
   public Object defaultValue;
   public Object allowedValue;
   public String requirementsTypeHint;
}
