// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface OptionManager extends ManagedObject {
   OptionValue[] getSetting();
   OptionDef[] getSupportedOption();
   OptionValue[] queryView(String name);
   void updateValues(OptionValue[] changedValue);
}
