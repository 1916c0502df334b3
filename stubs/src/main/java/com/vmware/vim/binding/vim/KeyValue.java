// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class KeyValue extends DataObject {
   public String key;
   public String value;
   public KeyValue() {
   }
   public KeyValue(String key, String value) {
      this.key = key;
      this.value = value;
   }
   public String getKey() {
      return key;
   }
   public void setKey(String key) {
      this.key = key;
   }
   public String getValue() {
      return value;
   }
   public void setValue(String value) {
      this.value = value;
   }
}
