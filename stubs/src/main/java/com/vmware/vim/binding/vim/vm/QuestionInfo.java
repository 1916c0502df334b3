// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.option.ChoiceOption;
import com.vmware.vim.binding.vmodl.DynamicData;

public class QuestionInfo extends DynamicData {
   public String id;
   public String text;
   public ChoiceOption choice;
   public Message[] message;

   public void setText(String text) {
      this.text = text;
   }

   public ChoiceOption getChoice() {
      return choice;
   }

   public Message[] getMessage() {
      return message;
   }
}
