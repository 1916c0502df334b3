// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.types;

public enum BuiltinTypesEnum {
   ;
   public static class VMW_TIMESPAN {
   }
   public static class XSD_BOOLEAN {
   }
   public static class XSD_DOUBLE {
   }
   public static class XSD_INT {
   }
   public static class XSD_LONG {
   }
   public static class XSD_STRING {
   }
}
