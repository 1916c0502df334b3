// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance;

public class MonitoringTypes {
   public static class FunctionType {
   }
   public static class IntervalType {
   }
   public static class MonitoredItem {
   }
   public static class MonitoredItemData {
   }
   public static class MonitoredItemDataRequest {
   }
}
