// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.provider.metadata;

import java.util.Map;

/**
 * The structures of a schema: the models by name, their properties by name and each property's
 * type and whether it can be filtered on.
 */
public class SchemaTypes {
   public static class SchemaInfo {
      private Map<String, ModelInfo> models;

      public Map<String, ModelInfo> getModels() {
         return models;
      }

      public void setModels(Map<String, ModelInfo> models) {
         this.models = models;
      }
   }

   public static class ModelInfo {
      private Map<String, PropertyInfo> properties;

      public void setProperties(Map<String, PropertyInfo> properties) {
         this.properties = properties;
      }
   }

   public static class PropertyInfo {
      public enum PropertyType {
         BOOLEAN,
         DOUBLE,
         ID,
         LONG,
         STRING
      }

      private PropertyType type;
      private boolean filterable;

      public void setType(PropertyType type) {
         this.type = type;
      }

      public void setFilterable(boolean filterable) {
         this.filterable = filterable;
      }
   }
}
