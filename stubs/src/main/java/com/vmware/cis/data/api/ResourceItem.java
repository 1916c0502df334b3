// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api;

import com.vmware.cis.data.internal.query.QueryEngine;

import java.util.Collections;
import java.util.List;

/**
 * One object of a result: its key (the "@modelKey") and the values of the selected properties, in
 * the order of the result's properties.
 */
public final class ResourceItem {
   private final Object _key;
   private final List<String> _properties;
   private final List<Object> _values;

   ResourceItem(Object key, List<String> properties, List<Object> values) {
      if (values.size() != properties.size()) {
         throw new IllegalArgumentException(
               values.size() + " values given for the properties " + properties);
      }
      _key = key;
      _properties = properties;
      _values = Collections.unmodifiableList(values);
   }

   @SuppressWarnings("unchecked")
   public <T> T getKey() {
      return (T) _key;
   }

   public List<Object> getPropertyValues() {
      return _values;
   }

   /** @return the value of the property at this index of the result's properties */
   @SuppressWarnings("unchecked")
   public <T> T get(int index) {
      return (T) _values.get(index);
   }

   /**
    * @return the value of the selected property; a property selected as "Model/path" may also be
    *    named "path", and the other way round
    * @throws IllegalArgumentException if the property was not selected
    */
   @SuppressWarnings("unchecked")
   public <T> T get(String property) {
      int index = _properties.indexOf(property);
      if (index < 0) {
         String local = QueryEngine.localName(property);
         for (int i = 0; i < _properties.size() && index < 0; i++) {
            if (QueryEngine.localName(_properties.get(i)).equals(local)) {
               index = i;
            }
         }
      }
      if (index < 0) {
         throw new IllegalArgumentException("Property not selected: " + property);
      }
      return (T) _values.get(index);
   }

   @Override
   public String toString() {
      return _key + "=" + _values;
   }
}
