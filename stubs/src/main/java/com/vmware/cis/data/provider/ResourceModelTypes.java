// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.provider;

public class ResourceModelTypes {
   public static class Filter {
      public static class LogicalOperator {
      }
   }
   public static class PropertyPredicate {
      public static class ComparisonOperator {
         public static class IN {
         }
      }
   }
   public static class QuerySpec {
   }
   public static class ResourceItem {
   }
   public static class ResultSet {
   }
   public static class SortCriterion {
      public static class SortDirection {
         public static class ASCENDING {
         }
         public static class DESCENDING {
         }
      }
   }
}
