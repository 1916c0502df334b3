// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class PerformanceManager {
   public static class CounterInfo {
   }
   public static class EntityMetricBase {
   }
   public static class IntSeries {
   }
   public static class MetricId {
   }
   public static class MetricSeries {
   }
   public static class QuerySpec {
   }
}
