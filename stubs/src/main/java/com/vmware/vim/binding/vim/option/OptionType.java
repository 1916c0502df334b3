// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DataObject;

public class OptionType extends DataObject {
   public Boolean valueIsReadonly;
}
