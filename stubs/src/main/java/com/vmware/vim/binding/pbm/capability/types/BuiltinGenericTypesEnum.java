// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.types;

public class BuiltinGenericTypesEnum {
   public static class VMW_RANGE {
   }
   public static class VMW_SET {
   }
}
