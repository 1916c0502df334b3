/*
 * Reads property values of managed objects through a QueryExecutor and flattens the returned
 * PropertyValue arrays into maps keyed by property name. Parameterized reads build a QuerySpec
 * with the given builder and attach per-property parameters before running it, while plain reads
 * call getProperties directly. Single-object reads map each name to its value; multi-object reads
 * map each name to a map from object reference to value.
 */
package com.vmware.vsphere.client.commonservice.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryExecutorUtil {

   public static Object requestPropertyWithParam(QueryExecutor queryExecutor,
         QuerySpecBuilder querySpecBuilder, Object mor, String propertyName, Object param)
               throws Exception {
      Map<String, Object> params = new HashMap<>();
      params.put(propertyName, param);
      Map<String, Object> propValues = requestPropertiesWithParams(queryExecutor, querySpecBuilder,
            mor, new String[] {propertyName}, params);
      // Returns null when no value came back for the property, either because the map is empty or
      // because the key is missing.
      return propValues.get(propertyName);
   }
   
   public static Map<String, Object> requestPropertiesWithParams(QueryExecutor queryExecutor,
         QuerySpecBuilder querySpecBuilder, Object mor, String[] propertyNames,
         Map<String, Object> propertyParams) throws Exception {
      
      QuerySpec querySpec = querySpecBuilder.buildQuerySpec(mor, propertyNames);
      
      // Each property spec that lists names has its parameters replaced by the listed names that
      // have an entry in propertyParams; a spec where no listed name matches gets an empty array.
      for (PropertySpec propertySpec : querySpec.resourceSpec.propertySpecs) {
         if (propertySpec.propertyNames != null) {
            List<ParameterSpec> parameterSpecs = new ArrayList<>();
            for (String propertyName : propertySpec.propertyNames) {
               if (propertyParams.containsKey(propertyName)) {
                  ParameterSpec paramSpec = new ParameterSpec();
                  paramSpec.propertyName = propertyName;
                  paramSpec.parameter = propertyParams.get(propertyName);
                  parameterSpecs.add(paramSpec);
               }
            }
            propertySpec.parameters = parameterSpecs.toArray(new ParameterSpec[parameterSpecs.size()]);
         }
      }
      
      ResultSet resultSet = queryExecutor.getData(querySpec);
      
      // A missing or empty result set yields an empty map rather than null.
      if (resultSet == null || resultSet.items == null || resultSet.items.length <= 0) {
         return new HashMap<>();
      }
      // Only the first result item is read, and values of any further items are ignored.
      PropertyValue[] propertyValues = resultSet.items[0].properties;

      return mapPropertyNamesToValues(propertyValues);
   }
   
   public static Object requestProperty(QueryExecutor queryExecutor, Object mor, String propertyName)
         throws Exception {
      // Unlike requestPropertyWithParam, no QuerySpec is built here; getProperties is called with
      // the object and a one-element name array.
      return requestProperties(queryExecutor, mor, new String[] { propertyName }).get(propertyName);
   }

   public static Map<String, Object> requestProperties(QueryExecutor queryExecutor, Object mor,
         String[] propertyNames) throws Exception {

      PropertyValue[] propertyValues = queryExecutor.getProperties(mor, propertyNames);

      return mapPropertyNamesToValues(propertyValues);
   }

   @SuppressWarnings("unchecked")
   public static Map<ManagedObjectReference, Object> requestPropertyForMultipleObjects(
         QueryExecutor queryExecutor, Object[] mors, String propertyName) throws Exception {

      // The outer map is keyed by property name, so this returns the inner object-to-value map for
      // the one property, or null when no value came back.
      return (Map<ManagedObjectReference, Object>) requestPropertiesForMultipleObjects(
            queryExecutor, mors, new String[] { propertyName }).get(propertyName);

   }

   public static Map<String, Object> requestPropertiesForMultipleObjects(
         QueryExecutor queryExecutor, Object[] objects, String[] propertyNames) throws Exception {

      PropertyValue[] propertyValues = queryExecutor.getProperties(objects, propertyNames);

      return mapPropertyNamesToMultipleValues(propertyValues);
   }
   
   public static Map<String, Object> mapPropertyNamesToValues(PropertyValue[] propertyValues) {
      Map<String, Object> result = new HashMap<>();
      if (propertyValues != null) {
         for (PropertyValue propValue : propertyValues) {
            // A property name that appears twice keeps the later value.
            result.put(propValue.propertyName, propValue.value);
         }
      }
      
      return result;
   }
   
   public static Map<String, Object> mapPropertyNamesToMultipleValues(
         PropertyValue[] propertyValues) {
      Map<String, Object> result = new HashMap<>();
      if (propertyValues != null) {
         for (PropertyValue property : propertyValues) {
            // The inner map is created on the first value seen for each name; for example (name,
            // vm-1, "A") and (name, vm-2, "B") give {name: {vm-1: "A", vm-2: "B"}}.
            if (!result.containsKey(property.propertyName)) {
               result.put(property.propertyName, new HashMap<>());
            }

            @SuppressWarnings("unchecked")
            Map<ManagedObjectReference, Object> resultsPerValue =
                  (Map<ManagedObjectReference, Object>) result.get(property.propertyName);

            // The cast requires every resourceObject to be a ManagedObjectReference; any other
            // type throws ClassCastException.
            resultsPerValue.put((ManagedObjectReference) property.resourceObject, property.value);
         }
      }

      return result;
   }
}
