package com.vmware.vsphere.dataprovider.impl;

import com.vmware.cis.data.provider.metadata.SchemaProvider;
import com.vmware.cis.data.provider.metadata.SchemaTypes.ModelInfo;
import com.vmware.cis.data.provider.metadata.SchemaTypes.PropertyInfo;
import com.vmware.cis.data.provider.metadata.SchemaTypes.PropertyInfo.PropertyType;
import com.vmware.cis.data.provider.metadata.SchemaTypes.SchemaInfo;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.beans.factory.annotation.Required;

/**
 * Provides resource model schema info built from the configured
 * {@link #schemaInfo} map.
 */
public class SchemaProviderImpl implements SchemaProvider {

   /**
    * Schema properties. Map of model name to a map. This child map is property
    * name to a map of the property's attributes.
    */
   protected Map<String, Map<String, Map<String, String>>> schemaInfo = null;

   @Required
   public void setSchemaInfo(
           Map<String, Map<String, Map<String, String>>> schemaInfo) {
      this.schemaInfo = schemaInfo;
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.cis.data.provider.metadata.SchemaProvider#get(com.vmware.vapi.bindings.server.AsyncContext)
    */
   @Override
   public void get(AsyncContext<SchemaInfo> asyncContext) {
      SchemaInfo sInfo = new SchemaInfo();
      sInfo.setModels(getModelInfos());
      asyncContext.setResult(sInfo);
   }

   /**
    * Get model information from the {@link #schemaInfo} map. This method
    * actually translates the map from Map of Map format to
    * {@link ModelInfo} format
    *
    * @return Model information corresponding to a resource model.
    */
   private Map<String, ModelInfo> getModelInfos() {
      Map<String, ModelInfo> mInfos;
      if (schemaInfo == null) {
         // Without configured schema info, an empty map is reported and no models are listed.
         mInfos = Collections.<String, ModelInfo> emptyMap();
      } else {
         mInfos = new HashMap<String, ModelInfo>(schemaInfo.size());
         for (Entry<String, Map<String, Map<String, String>>> entry : schemaInfo
                 .entrySet()) {
            ModelInfo mInfo = new ModelInfo();
            mInfo.setProperties(getPropertyInfos(entry.getValue()));
            mInfos.put(entry.getKey(), mInfo);
         }
      }
      return mInfos;
   }

   /**
    * Get the property info from {@link #schemaInfo} values.
    *
    * @param propInfos {@link #schemaInfo} value
    * @return property information for a particular property of a resource
    *         model
    */
   private Map<String, PropertyInfo> getPropertyInfos(
           Map<String, Map<String, String>> propInfos) {
      Map<String, PropertyInfo> pInfos;
      if (propInfos == null) {
         pInfos = Collections.<String, PropertyInfo> emptyMap();
      } else {
         // A load factor of 1.0 with capacity equal to the entry count avoids a resize while
         // filling the map.
         pInfos = new HashMap<String, PropertyInfo>(propInfos.size(), 1.0f);
         for (Entry<String, Map<String, String>> entry : propInfos.entrySet()) {
            // Each property needs an attribute map; a null entry value fails at get below.
            Map<String, String> properties = entry.getValue();
            PropertyInfo pInfo = new PropertyInfo();
            // Only "true", ignoring case, gives true. A missing or other value makes the property
            // non-filterable.
            boolean filterable = Boolean.valueOf(properties
                    .get("filterable"));

            // Ensuring filterable property is properly set. It will be used by the
            // caller method to check whether this property can be used as part of
            // query.
            pInfo.setFilterable(filterable);
            // property type is set only if the property is filterable
            if (filterable) {
               // A missing or unrecognised "type" leaves the type null.
               pInfo.setType(getPropertyTypeEnum(properties.get("type")));
            }
            pInfos.put(entry.getKey(), pInfo);
         }
      }
      return pInfos;
   }

   /**
    * Get enum corresponding to {@code propertyType}. It uses the string value
    * of enum to map to enum.
    *
    * @param propertyType String representation of enum.
    * @return {@link PropertyType} enum object.
    */
   private PropertyType getPropertyTypeEnum(String propertyType) {
      // Each constant is matched against its toString() with case-sensitive equals, so the
      // configured "type" must be spelled exactly.
      if (PropertyType.BOOLEAN.toString().equals(propertyType)) {
         return PropertyType.BOOLEAN;
      } else if (PropertyType.DOUBLE.toString().equals(propertyType)) {
         return PropertyType.DOUBLE;
      } else if (PropertyType.ID.toString().equals(propertyType)) {
         return PropertyType.ID;
      } else if (PropertyType.LONG.toString().equals(propertyType)) {
         return PropertyType.LONG;
      } else if (PropertyType.STRING.toString().equals(propertyType)) {
         return PropertyType.STRING;
      }
      return null;
   }

}
