// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.task;

public class Status {
   public static class FAILED {
   }
   public static class Values {
   }
}
