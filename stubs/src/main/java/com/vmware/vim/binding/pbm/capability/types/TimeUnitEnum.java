// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.types;

public enum TimeUnitEnum {
   DAYS, HOURS, MINUTES, MONTHS, SECONDS, WEEKS, YEARS;
}
