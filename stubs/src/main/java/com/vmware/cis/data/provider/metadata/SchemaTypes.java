// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.provider.metadata;

public class SchemaTypes {
   public static class ModelInfo {
   }
   public static class PropertyInfo {
      public static class PropertyType {
         public static class BOOLEAN {
         }
         public static class DOUBLE {
         }
         public static class ID {
         }
         public static class LONG {
         }
         public static class STRING {
         }
      }
   }
   public static class SchemaInfo {
   }
}
