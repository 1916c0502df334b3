// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.vim.KeyValue;

/** Implementation of {@link KeyValue}. */
public class KeyValueImpl extends KeyValue {

   private static final long serialVersionUID = 1L;

   public KeyValueImpl() {
   }

   public KeyValueImpl(String key, String value) {
      this.key = key;
      this.value = value;
   }
}
