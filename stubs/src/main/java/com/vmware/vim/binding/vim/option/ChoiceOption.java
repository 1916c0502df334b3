// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vim.ElementDescription;

public class ChoiceOption extends OptionType {
   public ElementDescription[] choiceInfo;
   public Integer defaultIndex;
   public ElementDescription[] getChoiceInfo() {
      return choiceInfo;
   }
}
