// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api;

public class QuerySchema {
   public static class ModelInfo {
   }
   public static class PropertyInfo {
   }
   public static class PropertyType {
   }
}
