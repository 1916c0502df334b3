// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ArrayUpdateSpec extends DynamicData {
   public Operation operation;
   public Object removeKey;
   public void setOperation(Operation operation) {
      this.operation = operation;
   }
   public void setRemoveKey(Object removeKey) {
      this.removeKey = removeKey;
   }
   public enum Operation {
      add, edit, refresh, remove;
   }
}
