// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.action;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.MethodName;

public class MethodAction extends DataObject {
   public MethodName name;
   public MethodActionArgument[] argument;
   public MethodName getName() {
      return name;
   }
   public void setName(MethodName name) {
      this.name = name;
   }
   public MethodActionArgument[] getArgument() {
      return argument;
   }
   public void setArgument(MethodActionArgument[] argument) {
      this.argument = argument;
   }
}
