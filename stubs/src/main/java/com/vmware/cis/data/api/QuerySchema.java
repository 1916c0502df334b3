// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What a data provider serves: its properties by qualified name ("Model/property"), with their
 * types and whether they can be filtered on.
 */
public final class QuerySchema {
   private final Map<String, PropertyInfo> _properties;

   private QuerySchema(Map<String, PropertyInfo> properties) {
      _properties = Collections.unmodifiableMap(properties);
   }

   /** @param models the properties (by name, without the model) of each model */
   public static QuerySchema forModels(Map<String, ModelInfo> models) {
      Map<String, PropertyInfo> properties = new HashMap<String, PropertyInfo>();
      for (Map.Entry<String, ModelInfo> model : models.entrySet()) {
         for (Map.Entry<String, PropertyInfo> property : model.getValue()._properties.entrySet()) {
            properties.put(model.getKey() + "/" + property.getKey(), property.getValue());
         }
      }
      return new QuerySchema(properties);
   }

   /** @param properties the properties by qualified name */
   public static QuerySchema forProperties(Map<String, PropertyInfo> properties) {
      return new QuerySchema(new HashMap<String, PropertyInfo>(properties));
   }

   /** @return whether the provider serves the property of that qualified name */
   public boolean hasProperty(String property) {
      return _properties.containsKey(property);
   }

   public enum PropertyType {
      STRING,
      BOOLEAN
   }

   /**
    * The properties of one model.
    */
   public static final class ModelInfo {
      private final Map<String, PropertyInfo> _properties;

      public ModelInfo(Map<String, PropertyInfo> properties) {
         _properties = new HashMap<String, PropertyInfo>(properties);
      }
   }

   /**
    * The type of a property and whether it can be filtered on.
    */
   public static final class PropertyInfo {
      private final PropertyType _type;
      private final boolean _filterable;

      private PropertyInfo(PropertyType type, boolean filterable) {
         _type = type;
         _filterable = filterable;
      }

      public static PropertyInfo forFilterableProperty(PropertyType type) {
         return new PropertyInfo(type, true);
      }
   }
}
