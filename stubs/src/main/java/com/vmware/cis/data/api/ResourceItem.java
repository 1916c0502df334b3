// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api;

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

   public Object getKey() {
      return _key;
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
         String local = localName(property);
         for (int i = 0; i < _properties.size() && index < 0; i++) {
            if (localName(_properties.get(i)).equals(local)) {
               index = i;
            }
         }
      }
      if (index < 0) {
         throw new IllegalArgumentException("Property not selected: " + property);
      }
      return (T) _values.get(index);
   }

   /** "Model/path" gives "path"; a property that starts with "@" or a lower-case name stays. */
   static String localName(String property) {
      int slash = property.indexOf('/');
      if (slash <= 0 || property.startsWith("@")) {
         return property;
      }
      String head = property.substring(0, slash);
      boolean isModel = Character.isUpperCase(head.charAt(0)) || head.indexOf('.') >= 0;
      return isModel ? property.substring(slash + 1) : property;
   }

   @Override
   public String toString() {
      return _key + "=" + _values;
   }
}
