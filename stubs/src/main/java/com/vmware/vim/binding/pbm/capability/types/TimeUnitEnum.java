// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability.types;

public class TimeUnitEnum {
   public static class DAYS {
   }
   public static class HOURS {
   }
   public static class MINUTES {
   }
   public static class MONTHS {
   }
   public static class SECONDS {
   }
   public static class WEEKS {
   }
   public static class YEARS {
   }
}
