// Stands in for the maker's library: only what this project calls.
package com.vmware.cis;

public class TasksTypes {
   public static class FilterSpec {
   }
}
