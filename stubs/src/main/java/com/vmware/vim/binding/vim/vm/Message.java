// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;

public class Message extends DynamicData {
   public String id;
   public Object[] argument;
   public String text;

   public String getId() {
      return id;
   }

   public Object[] getArgument() {
      return argument;
   }

   public String getText() {
      return text;
   }

   public void setText(String text) {
      this.text = text;
   }
}
