// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.types;

public enum BuiltinGenericTypesEnum {
   VMW_RANGE, VMW_SET;
}
