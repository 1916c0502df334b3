// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

/** A key with a value of any type. */
public class KeyAnyValue extends DynamicData {

   private static final long serialVersionUID = 1L;

   public String key;
   public Object value;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}
