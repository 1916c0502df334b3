// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.types;

public enum BuiltinTypesEnum {
   VMW_TIMESPAN, XSD_BOOLEAN, XSD_DOUBLE, XSD_INT, XSD_LONG, XSD_STRING;
}
