// Stands in for the maker's library: only what this project calls.
package com.vmware.cdc.vcenter;

public class AlarmChange {
   public static class Kind {
      public static class CLEAR {
      }
      public static class RETRIGGER {
      }
      public static class TRIGGER {
      }
   }
}
