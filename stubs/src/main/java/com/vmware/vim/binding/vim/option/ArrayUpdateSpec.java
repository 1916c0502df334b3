// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DataObject;

public class ArrayUpdateSpec extends DataObject {
   public Operation operation;
   public enum Operation {
      add, edit, refresh, remove;
   }
}
