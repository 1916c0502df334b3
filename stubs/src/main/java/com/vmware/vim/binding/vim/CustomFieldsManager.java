// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public interface CustomFieldsManager {
   public static class FieldDef {
   }
   public static class Value {
   }
}
