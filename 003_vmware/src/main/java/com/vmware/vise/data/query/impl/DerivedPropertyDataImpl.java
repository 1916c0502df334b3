/*
 * Holds the data behind derived properties: the source property names for each type, and the
 * source property values for each result object. The constructor rejects a null or empty names map
 * and a null values map. Both maps are kept as passed, so the getters return the same instances
 * and the merge method changes the caller's values map in place.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.DerivedPropertyDataInternal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link DerivedPropertyDataInternal}.
 */
final class DerivedPropertyDataImpl implements DerivedPropertyDataInternal {

   private final Map<String, List<String>> _sourcePropertyNamesByType;
   /**
    * Keyed by result object; each inner map goes from source property name to value.
    */
   private final Map<Object, Map<String, Object>> _sourcePropertyValuesByObject;

   DerivedPropertyDataImpl(
      Map<String, List<String>> sourcePropertyNamesByType,
      Map<Object, Map<String, Object>> sourcePropertyValuesByObject
   ) {
      if (sourcePropertyNamesByType == null
         || sourcePropertyNamesByType.isEmpty()) {
         throw new IllegalArgumentException("Source property names cannot be " +
            "null or empty!");
      }

      if (sourcePropertyValuesByObject == null) {
         throw new IllegalArgumentException("Source property values cannot " +
            "be null!");
      }

      this._sourcePropertyNamesByType = sourcePropertyNamesByType;
      this._sourcePropertyValuesByObject = sourcePropertyValuesByObject;
   }

   @Override
   public Map<String, List<String>> getSourcePropertyNamesByType() {
      return _sourcePropertyNamesByType;
   }

   @Override
   public Map<Object, Map<String, Object>> getSourcePropertyValuesByObject() {
      return _sourcePropertyValuesByObject;
   }

   @Override
   public void addSourcePropertyValuesByObject(
      Map<Object, Map<String, Object>> sourcePropertyValuesPerObject) {
      // A null or empty input is a no-op.
      if (sourcePropertyValuesPerObject == null
         || sourcePropertyValuesPerObject.isEmpty()) {
         return;
      }

      for (Object resultObject : sourcePropertyValuesPerObject.keySet()) {
         Map<String, Object> existingSourcePropertyValues =
            _sourcePropertyValuesByObject.get(resultObject);
         Map<String, Object> newSourcePropertyValues =
            sourcePropertyValuesPerObject.get(resultObject);
         // The first time an object is seen, a new HashMap is stored for it so that later merges
         // add to the same map.
         if (existingSourcePropertyValues == null) {
            existingSourcePropertyValues = new HashMap<String, Object>();
            _sourcePropertyValuesByObject.put(resultObject,
               existingSourcePropertyValues);
         }
         // Values with the same name are overwritten: existing {a=1} merged with {a=2, b=3} gives
         // {a=2, b=3}.
         existingSourcePropertyValues.putAll(newSourcePropertyValues);
      }
   }
}
