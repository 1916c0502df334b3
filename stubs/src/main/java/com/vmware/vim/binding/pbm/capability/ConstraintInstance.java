// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.vmodl.DataObject;

public class ConstraintInstance extends DataObject {
   public PropertyInstance[] propertyInstance;
}
